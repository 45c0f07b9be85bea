/*
 * Wraps a native board configuration store reached through the handle m_PtrNative from JniBase:
 * load() passes a configuration file name to native code, and the getters return its board types,
 * the configurations of a board, the command list for a board and configuration, and a version
 * string. When the handle is 0 no native call is made, and then, or when native code returns null
 * or an empty array, the list getters return an empty list, getConfigVersion an empty string and
 * load false.
 */
package de.eltarix.coreapk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BoardsConfig extends JniBase {

    public BoardsConfig() {
        super();
        createJNI();
    }

    /**
     * Keeps only entries containing "10xx" anywhere, case-sensitive, in native order; the result
     * is a new ArrayList even when nothing matches.
     */
    public List<String> get10xxBoardTypes() {
        List<String> retList = new ArrayList<>();
        if (0 !=m_PtrNative) {
            String[] boardList = jniGetAllBoardTypes(m_PtrNative);
            if ((boardList != null) && (boardList.length > 0)) {
                for (String entry : boardList) {
                    if (entry.contains("10xx")) {
                        retList.add(entry);
                    }
                }
            }
        }
        return retList;
    }

    public List<String> getAllBoardTypes() {
        if (0 !=m_PtrNative) {
            String[] boardArray = jniGetAllBoardTypes(m_PtrNative);
            if ((boardArray != null) && (boardArray.length > 0)) {
                // Arrays.asList gives a fixed-size list backed by the array, so add or remove
                // throws, while the error path returns a growable ArrayList.
                return Arrays.asList(boardArray);
            }
        }
        return new ArrayList<>();       // in case of error: empty selection
    }

    public List<String> getBoardCommandList(String boardId_, String configId_) {
        if (0 !=m_PtrNative) {
            // configId_ is passed to the native parameter named sectionFilter_.
            String[] cmdList = jniGetBoardCommandList(m_PtrNative, boardId_, configId_);
            if ((cmdList != null) && (cmdList.length > 0)) {
                return Arrays.asList(cmdList);
            }
        }
        return new ArrayList<>();       // in case of error: empty selection
    }

    public List<String> getBoardConfigurations(String boardId_) {
        if (0 !=m_PtrNative) {
            String[] configs = jniGetBoardConfigurations(m_PtrNative, boardId_);
            if ((configs != null) && (configs.length > 0)) {
                return Arrays.asList(configs);
            }
        }
        return new ArrayList<>();   // in case of error: empty selection
    }

    public String getConfigVersion() {
        if (0 !=m_PtrNative) {
            return jniGetConfigVersion(m_PtrNative);
        }
        return "";
    }

    public boolean load(String configFileName_) {
        // Short-circuit evaluation keeps a 0 handle from ever reaching native code.
        return ((0 !=m_PtrNative) && (jniLoadConfigurations(m_PtrNative, configFileName_)));
    }

    //--------------------------------------------
    // JniBase implementation

    @Override    // JniBase
    protected long implCloneJNI() {
        return jniClone(m_PtrNative);
    }

    @Override    // JniBase
    protected long implCreateJNI() { return jniCreate(); }

    @Override    // JniBase
    protected void implDestroyJNI(long ptrJni_) {
        jniDestroy(ptrJni_);
    }


    //--------------------------------------------
    // JNI methods

    native private long jniClone(long ptrJNI_);
    native private long jniCreate();
    native private void jniDestroy(long ptrJni_);
    native private String[] jniGetAllBoardTypes(long ptrJni_);
    native private String[] jniGetBoardCommandList(long ptrJni_, String boardID_, String sectionFilter_);
    native private String[] jniGetBoardConfigurations(long ptrJni_, String boardID_);
    native private String jniGetConfigVersion(long ptrJni_);
    native private boolean jniLoadConfigurations(long ptrJni_, String filename_);

}
