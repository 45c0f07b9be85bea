// boards.xml: the receiver boards, how to identify them and their configuration command lists.
//   <boards version="..."><board id="..." product="...">
//     <identify query="hex bytes sent to the board" match="text its answer contains"/>
//     <config id="..."><command>text</command>...</config>
//   </board>...</boards>
#pragma once
#include <string>
#include <utility>
#include <vector>

struct Board {
    std::string id, product, query, match;   // query already decoded from hex
    std::vector<std::pair<std::string, std::vector<std::string>>> configs;
};

struct BoardsFile {
    std::string version;
    std::vector<Board> boards;
    bool load(const std::string& path);
};
