package com.evvizo.tiku.callback;

import com.evvizo.tiku.model.Directory;
import com.evvizo.tiku.model.Question;

import java.util.List;
import java.util.Map;

/**
 * Either the sub-directories of a row or its questions; mode 1 = from the local database,
 * 2 = from the server.
 */
public interface DirectoryLoadListener {
    /**
     * Called instead of onQuestionsLoaded when the row has sub-directories.
     */
    void onDirectoriesLoaded(List<Directory> directories);

    void onQuestionsLoaded(int mode, Map<Integer, List<Question>> map);
}
