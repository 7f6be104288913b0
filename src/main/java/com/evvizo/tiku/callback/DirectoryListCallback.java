/*
 * Callback reporting a list of directories, with onEmpty as a separate case.
 */
package com.evvizo.tiku.callback;

import com.evvizo.tiku.model.Directory;

import java.util.List;

public interface DirectoryListCallback {
    void onChildren(List<Directory> directories);

    void onEmpty();
}
