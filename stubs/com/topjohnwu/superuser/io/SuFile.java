// Stand-in for libsu's com.topjohnwu.superuser.io.SuFile: a File whose checks run in the shared shell.
package com.topjohnwu.superuser.io;

import com.topjohnwu.superuser.Shell;

import java.io.File;

/**
 * Inherited File methods like exists or delete run directly here; libsu's run shell commands.
 */
public class SuFile extends File {

    public SuFile(String pathname) {
        super(pathname);
    }

    public Shell getShell() {
        return Shell.getShell();
    }

    public String getEscapedPath() {
        return "'" + getAbsolutePath().replace("'", "'\\''") + "'";
    }

    private boolean cmd(String command) {
        return Shell.sh(command).exec().isSuccess();
    }

    public boolean isBlock() {
        return cmd("test -b " + getEscapedPath());
    }

    public boolean isCharacter() {
        return cmd("test -c " + getEscapedPath());
    }

    public boolean clear() {
        return cmd(": > " + getEscapedPath());
    }

    @Override
    public boolean createNewFile() {
        return cmd("[ ! -e " + getEscapedPath() + " ] && touch " + getEscapedPath());
    }
}
