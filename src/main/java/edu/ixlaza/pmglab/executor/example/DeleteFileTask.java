/*
 * Removes a set of files or folders, the mirror of CreateFolderTask. execute calls deleteInExists
 * on each path, and isFinish is true only when none of them exists any more. Paths may come as
 * strings, a string array or java.io.File objects; all are converted to the container File type.
 */
package edu.ixlaza.pmglab.executor.example;

import edu.ixlaza.pmglab.container.File;
import edu.ixlaza.pmglab.container.array.Array;
import edu.ixlaza.pmglab.container.array.BaseArray;
import edu.ixlaza.pmglab.container.array.StringArray;
import edu.ixlaza.pmglab.executor.Context;
import edu.ixlaza.pmglab.executor.ITask;
import edu.ixlaza.pmglab.executor.Status;

public class DeleteFileTask implements ITask {
    final BaseArray<File> files;

    public DeleteFileTask() {
        this.files = new Array<>();
    }

    public DeleteFileTask(String... fileNames) {
        this.files = Array.wrap(fileNames).apply(File::new);
    }

    public DeleteFileTask(BaseArray<String> fileNames) {
        this.files = fileNames.apply(File::new);
    }

    public DeleteFileTask(java.io.File... fileNames) {
        this.files = Array.wrap(fileNames).apply(File::new);
    }

    @Override
    public void execute(Status status, Context context) throws Exception, Error {
        for (File dirName : this.files) {
            dirName.deleteInExists();
        }
    }

    @Override
    public boolean isFinish(Status status, Context context) {
        // A single surviving path is enough to report unfinished; an empty list counts as finished
        // at once.
        for (File file : this.files) {
            if (file.exists()) {
                return false;
            }
        }

        return true;
    }

    @Override
    public String toString() {
        if (this.files.size() == 0) {
            return "No Operation";
        } else if (this.files.size() == 1) {
            // One path prints alone; several are joined with semicolons, so a and b give Delete
            // file/folder: a;b.
            return "Delete file/folder: " + this.files.get(0);
        } else {
            return "Delete file/folder: " + StringArray.wrap(this.files.apply(File::toString)).join(";");
        }
    }
}
