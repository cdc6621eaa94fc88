// Stand-in for the Sophix hot-fix SDK's SophixManager (no registry serves it; hot fixes are not rebuilt):
// the patch query finds no patch, so nothing is loaded.
package com.taobao.sophix;

public class SophixManager {

    private static final SophixManager INSTANCE = new SophixManager();

    public static SophixManager getInstance() {
        return INSTANCE;
    }

    public void queryAndLoadNewPatch() {
    }
}
