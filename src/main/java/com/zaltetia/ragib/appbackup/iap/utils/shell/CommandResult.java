/*
 * Holds a shell command's standard output, standard error and success flag, all set in the
 * constructor, and each one can be replaced later through its own setter.
 */
package com.zaltetia.ragib.appbackup.iap.utils.shell;

public class CommandResult {
    private String stdout;
    private String stderr;
    private boolean successful;

    public CommandResult(String stdout, String stderr, boolean successful) {
        this.stdout = stdout;
        this.stderr = stderr;
        this.successful = successful;
    }

    public void setStdOut(String stdout) {
        this.stdout = stdout;
    }

    public void setStdErr(String stderr) {
        this.stderr = stderr;
    }

    public void setSuccessful(boolean successful) {
        this.successful = successful;
    }
}
