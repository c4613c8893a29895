/*
 * Copies a libsu Shell.Result into three final fields when constructed: stdout and stderr as
 * joined strings, plus the success flag. Later reads come only from these fields and never touch
 * the Result again.
 */
package com.zaltetia.ragib.appbackup.iap.shell;

import android.text.TextUtils;

import com.topjohnwu.superuser.Shell;

/**
 * Output lines are joined with "\n" without a trailing newline; no output gives "".
 */
public class CommandResult {
    private final String stdout;
    private final String stderr;
    private final boolean successful;

    public CommandResult(Shell.Result result) {
        stdout = TextUtils.join("\n", result.getOut());
        stderr = TextUtils.join("\n", result.getErr());
        successful = result.isSuccess();
    }

    public boolean isSuccessful() {
        return successful;
    }

    public String getStdout() {
        return stdout;
    }

    public String getStderr() {
        return stderr;
    }
}
