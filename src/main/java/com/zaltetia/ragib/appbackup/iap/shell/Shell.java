/*
 * Runs shell commands through libsu and keeps one shared shell handle, which is created lazily and
 * recreated whenever it is missing or no longer alive. SU runs commands through Shell.su and SH
 * runs them through Shell.sh. Both collect stdout and stderr into separate lists and wrap the job
 * result in a CommandResult. Each entry point first makes sure the handle exists, then calls
 * itself again to take the branch that uses it.
 */
package com.zaltetia.ragib.appbackup.iap.shell;

import java.util.ArrayList;

public final class Shell {
    private static com.topjohnwu.superuser.Shell shell;

    private static com.topjohnwu.superuser.Shell initializeShell() {
        com.topjohnwu.superuser.Shell.enableVerboseLogging = true;
        // The default builder is set before getShell so that the main shell it creates gets the
        // mount-master flag and a 20-second timeout.
        com.topjohnwu.superuser.Shell.setDefaultBuilder(com.topjohnwu.superuser.Shell.Builder.create()
                .setFlags(com.topjohnwu.superuser.Shell.FLAG_MOUNT_MASTER)
                .setTimeout(20));
        return com.topjohnwu.superuser.Shell.getShell();
    }

    public static final class SU {
        public static CommandResult run(String... cmd) {
            if (shell == null || !shell.isAlive())
                shell = initializeShell();
            else
                return new CommandResult(com.topjohnwu.superuser.Shell.su(cmd).to(new ArrayList<>(0), new ArrayList<>(0)).exec());
            return run(cmd);
        }

        public static boolean available() {
            if (shell == null || !shell.isAlive())
                shell = initializeShell();
            else
                return shell.isRoot();
            return available();
        }
    }

    public static final class SH {
        public static CommandResult run(String... cmd) {
            if (shell == null || !shell.isAlive())
                shell = initializeShell();
            else
                return new CommandResult(com.topjohnwu.superuser.Shell.sh(cmd).to(new ArrayList<>(0), new ArrayList<>(0)).exec());
            return run(cmd);
        }
    }
}
