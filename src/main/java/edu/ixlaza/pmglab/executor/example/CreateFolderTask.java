/*
 * Makes sure a set of directories exists. execute creates each missing path with mkdirs, and
 * isFinish reports completion only when every path exists. Paths may be given as strings, a string
 * array or java.io.File objects; all are converted to the container File type at construction.
 */
package edu.ixlaza.pmglab.executor.example;

import edu.ixlaza.pmglab.container.File;
import edu.ixlaza.pmglab.container.array.Array;
import edu.ixlaza.pmglab.container.array.BaseArray;
import edu.ixlaza.pmglab.container.array.StringArray;
import edu.ixlaza.pmglab.executor.Context;
import edu.ixlaza.pmglab.executor.ITask;
import edu.ixlaza.pmglab.executor.Status;

public class CreateFolderTask implements ITask {
    final BaseArray<File> files;

    public CreateFolderTask() {
        this.files = new Array<>();
    }

    public CreateFolderTask(String... dirNames) {
        this.files = Array.wrap(dirNames).apply(File::new);
    }

    public CreateFolderTask(BaseArray<String> dirNames) {
        this.files = dirNames.apply(File::new);
    }

    public CreateFolderTask(java.io.File... dirNames) {
        this.files = Array.wrap(dirNames).apply(File::new);
    }

    @Override
    public void execute(Status status, Context context) throws Exception, Error {
        for (File dirName : this.files) {
            if (!dirName.exists()) {
                // The result of mkdirs is not checked here; if the folder is still absent,
                // isFinish reports false.
                dirName.mkdirs();
            }
        }
    }

    @Override
    public boolean isFinish(Status status, Context context) {
        // A single missing path is enough to report unfinished.
        for (File file : this.files) {
            if (!file.exists()) {
                return false;
            }
        }

        return true;
    }

    @Override
    public String toString() {
        // With no folders, isFinish is true at once and the label reads No Operation.
        if (this.files.size() == 0) {
            return "No Operation";
        } else if (this.files.size() == 1) {
            return "Create folder: " + this.files.get(0);
        } else {
            // Several paths are joined with semicolons; for example, a and b give Create folder:
            // a;b.
            return "Create folder: " + StringArray.wrap(this.files.apply(File::toString)).join(";");
        }
    }
}
