/*
 * A task whose execute always throws a RuntimeException with no message; being unchecked, it needs
 * no declaration beyond throws Error.
 */
package edu.ixlaza.pmglab.executor.example;

import edu.ixlaza.pmglab.executor.Context;
import edu.ixlaza.pmglab.executor.ITask;
import edu.ixlaza.pmglab.executor.Status;

public class ThrowExceptionTask implements ITask {
    @Override
    public void execute(Status status, Context context) throws Error {
        throw new RuntimeException();
    }

    @Override
    public String toString() {
        return "Throw an exception";
    }
}
