// boards.xml reader (a small XML subset: elements, attributes, text, comments) and the BoardsConfig natives.
#include <jni.h>
#include <cstdlib>
#include <cstring>
#include <fstream>
#include <map>
#include <sstream>

#include "boards.h"
#include "jniutil.h"
#include "util.h"

namespace {

struct Node {
    std::string name, text;
    std::map<std::string, std::string> attr;
    std::vector<Node> kids;
    std::string get(const char* a) const { auto i = attr.find(a); return i == attr.end() ? "" : i->second; }
};

std::string unescape(const std::string& s)
{
    static const std::pair<const char*, char> ent[] = { {"&lt;", '<'}, {"&gt;", '>'}, {"&quot;", '"'}, {"&apos;", '\''}, {"&amp;", '&'} };
    std::string r;
    for (size_t i = 0; i < s.size(); ++i) {
        bool done = false;
        if (s[i] == '&')
            for (const auto& e : ent)
                if (s.compare(i, strlen(e.first), e.first) == 0) {
                    r += e.second;
                    i += strlen(e.first) - 1;
                    done = true;
                    break;
                }
        if (!done) r += s[i];
    }
    return r;
}

// Parses the element that starts at s[i] == '<'; false on a syntax error.
bool parseElement(const std::string& s, size_t& i, Node& n)
{
    size_t end = s.find('>', i);
    if (end == std::string::npos) return false;
    std::string tag = s.substr(i + 1, end - i - 1);
    bool selfClosed = !tag.empty() && tag.back() == '/';
    if (selfClosed) tag.pop_back();
    size_t p = tag.find_first_of(" \t\r\n");
    n.name = tag.substr(0, p);
    while (p != std::string::npos && (p = tag.find_first_not_of(" \t\r\n", p)) != std::string::npos) {
        size_t eq = tag.find('=', p);
        if (eq == std::string::npos || eq + 1 >= tag.size()) return false;
        char q = tag[eq + 1];
        size_t close = tag.find(q, eq + 2);
        if ((q != '"' && q != '\'') || close == std::string::npos) return false;
        n.attr[trim(tag.substr(p, eq - p))] = unescape(tag.substr(eq + 2, close - eq - 2));
        p = close + 1;
    }
    i = end + 1;
    if (selfClosed) return true;
    for (;;) {
        size_t lt = s.find('<', i);
        if (lt == std::string::npos) return false;
        n.text += s.substr(i, lt - i);
        i = lt;
        if (s.compare(i, 4, "<!--") == 0) {
            size_t c = s.find("-->", i);
            if (c == std::string::npos) return false;
            i = c + 3;
        } else if (s.compare(i, 2, "</") == 0) {
            size_t c = s.find('>', i);
            if (c == std::string::npos) return false;
            i = c + 1;
            n.text = trim(unescape(n.text));
            return true;
        } else {
            n.kids.emplace_back();
            if (!parseElement(s, i, n.kids.back())) return false;
        }
    }
}

std::string fromHex(const std::string& h)
{
    std::string r;
    for (size_t i = 0; i + 1 < h.size(); i += 2) r += (char)strtol(h.substr(i, 2).c_str(), nullptr, 16);
    return r;
}

BoardsFile* bf(jlong p) { return reinterpret_cast<BoardsFile*>(p); }

const Board* findBoard(jlong p, const std::string& id)
{
    if (!p) return nullptr;
    for (const Board& b : bf(p)->boards)
        if (b.id == id) return &b;
    return nullptr;
}

} // namespace

bool BoardsFile::load(const std::string& path)
{
    std::ifstream in(path);
    if (!in) return false;
    std::stringstream ss;
    ss << in.rdbuf();
    std::string s = ss.str();
    size_t i = 0;
    for (;;) {   // skip the declaration and comments before the root element
        i = s.find('<', i);
        if (i == std::string::npos) return false;
        if (s.compare(i, 2, "<?") == 0) i = s.find("?>", i);
        else if (s.compare(i, 4, "<!--") == 0) i = s.find("-->", i);
        else break;
        if (i == std::string::npos) return false;
    }
    Node root;
    if (!parseElement(s, i, root) || root.name != "boards") return false;
    version = root.get("version");
    boards.clear();
    for (const Node& b : root.kids) {
        if (b.name != "board") continue;
        Board board;
        board.id = b.get("id");
        board.product = b.get("product");
        for (const Node& k : b.kids) {
            if (k.name == "identify") {
                board.query = fromHex(k.get("query"));
                board.match = k.get("match");
            } else if (k.name == "config") {
                board.configs.emplace_back(k.get("id"), std::vector<std::string>());
                for (const Node& c : k.kids)
                    if (c.name == "command") board.configs.back().second.push_back(c.text);
            }
        }
        boards.push_back(board);
    }
    return true;
}

extern "C" {

JNIEXPORT jlong JNICALL Java_de_eltarix_coreapk_BoardsConfig_jniCreate(JNIEnv*, jobject)
{
    return reinterpret_cast<jlong>(new BoardsFile);
}

JNIEXPORT jlong JNICALL Java_de_eltarix_coreapk_BoardsConfig_jniClone(JNIEnv*, jobject, jlong p)
{
    return p ? reinterpret_cast<jlong>(new BoardsFile(*bf(p))) : 0;
}

JNIEXPORT void JNICALL Java_de_eltarix_coreapk_BoardsConfig_jniDestroy(JNIEnv*, jobject, jlong p)
{
    delete bf(p);
}

JNIEXPORT jboolean JNICALL Java_de_eltarix_coreapk_BoardsConfig_jniLoadConfigurations(JNIEnv* env, jobject, jlong p,
                                                                                       jstring path)
{
    return p && bf(p)->load(jni_str(env, path));
}

JNIEXPORT jobjectArray JNICALL Java_de_eltarix_coreapk_BoardsConfig_jniGetAllBoardTypes(JNIEnv* env, jobject, jlong p)
{
    std::vector<std::string> ids;
    if (p)
        for (const Board& b : bf(p)->boards) ids.push_back(b.id);
    return jni_string_array(env, ids);
}

JNIEXPORT jobjectArray JNICALL Java_de_eltarix_coreapk_BoardsConfig_jniGetBoardConfigurations(JNIEnv* env, jobject,
                                                                                              jlong p, jstring id)
{
    std::vector<std::string> ids;
    if (const Board* b = findBoard(p, jni_str(env, id)))
        for (const auto& c : b->configs) ids.push_back(c.first);
    return jni_string_array(env, ids);
}

JNIEXPORT jobjectArray JNICALL Java_de_eltarix_coreapk_BoardsConfig_jniGetBoardCommandList(JNIEnv* env, jobject,
                                                                                           jlong p, jstring id,
                                                                                           jstring config)
{
    std::string cfg = jni_str(env, config);
    if (const Board* b = findBoard(p, jni_str(env, id)))
        for (const auto& c : b->configs)
            if (c.first == cfg) return jni_string_array(env, c.second);
    return jni_string_array(env, {});
}

JNIEXPORT jstring JNICALL Java_de_eltarix_coreapk_BoardsConfig_jniGetConfigVersion(JNIEnv* env, jobject, jlong p)
{
    return env->NewStringUTF(p ? bf(p)->version.c_str() : "");
}

}
