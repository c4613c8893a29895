// Stand-in for libsu's com.topjohnwu.superuser.Shell: one live `sh` process runs every job.
package com.topjohnwu.superuser;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public abstract class Shell {
    public static boolean enableVerboseLogging;
    public static final int FLAG_MOUNT_MASTER = 2;
    public static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    private static Shell mainShell;

    // Flags and timeout are taken as given; the stand-in always starts `sh`.
    public static void setDefaultBuilder(Builder builder) {
    }

    public static synchronized Shell getShell() {
        if (mainShell == null || !mainShell.isAlive())
            mainShell = new ProcessShell();
        return mainShell;
    }

    public static Job su(String... commands) {
        return new Job(commands);
    }

    public static Job sh(String... commands) {
        return new Job(commands);
    }

    public abstract boolean isAlive();

    public abstract boolean isRoot();

    public abstract void execTask(Task task) throws IOException;

    abstract Result run(String[] commands, List<String> out, List<String> err);

    public interface Task {
        void run(OutputStream stdin, InputStream stdout, InputStream stderr) throws IOException;
    }

    public static class Builder {
        public static Builder create() {
            return new Builder();
        }

        /**
         * The flags are dropped here, so FLAG_MOUNT_MASTER never reaches any su call, unlike
         * libsu, which starts su with its mount-master option when that flag is set.
         */
        public Builder setFlags(int flags) {
            return this;
        }

        /**
         * The timeout is dropped too, so starting a shell is never cut short here, unlike libsu,
         * where it bounds how long getShell waits for a new shell to answer.
         */
        public Builder setTimeout(long seconds) {
            return this;
        }
    }

    public static class Job {
        private final String[] commands;
        private List<String> out = new ArrayList<>();
        private List<String> err = new ArrayList<>();

        Job(String[] commands) {
            this.commands = commands;
        }

        public Job to(List<String> out, List<String> err) {
            this.out = out;
            this.err = err;
            return this;
        }

        public Result exec() {
            return getShell().run(commands, out, err);
        }
    }

    public static class Result {
        private final List<String> out, err;
        private final int code;

        Result(List<String> out, List<String> err, int code) {
            this.out = out;
            this.err = err;
            this.code = code;
        }

        public List<String> getOut() {
            return out;
        }

        public List<String> getErr() {
            return err;
        }

        public boolean isSuccess() {
            return code == 0;
        }
    }

    private static final class ProcessShell extends Shell {
        private Process process;
        private OutputStream stdin;
        private InputStream stdout, stderr;
        private boolean root, broken;

        ProcessShell() {
            try {
                process = new ProcessBuilder("sh").start();
                stdin = process.getOutputStream();
                stdout = new BufferedInputStream(process.getInputStream());
                stderr = new BufferedInputStream(process.getErrorStream());
                List<String> id = new ArrayList<>();
                root = run(new String[]{"id -u"}, id, new ArrayList<>()).isSuccess()
                        && id.size() == 1 && id.get(0).equals("0");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @Override
        public boolean isAlive() {
            return !broken && process != null && process.isAlive();
        }

        @Override
        public boolean isRoot() {
            return root;
        }

        @Override
        public synchronized void execTask(Task task) throws IOException {
            task.run(stdin, stdout, stderr);
        }

        /**
         * Each command list ends with `echo <marker> $?` on stdout and `echo <marker>` on stderr;
         * lines are collected until the markers. Code -1 means the shell ended first.
         */
        @Override
        synchronized Result run(String[] commands, List<String> out, List<String> err) {
            String marker = UUID.randomUUID().toString();
            StringBuilder script = new StringBuilder();
            for (String command : commands)
                script.append(command).append('\n');
            script.append("echo ").append(marker).append(" $?\n");
            script.append("echo ").append(marker).append(" >&2\n");
            try {
                stdin.write(script.toString().getBytes(StandardCharsets.UTF_8));
                stdin.flush();
                Future<String> errEnd = EXECUTOR.submit(() -> readUntil(stderr, marker, err));
                String outEnd = readUntil(stdout, marker, out);
                errEnd.get();
                if (outEnd != null)
                    return new Result(out, err, Integer.parseInt(outEnd.trim()));
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The shell ended or broke: getShell() starts a new one.
            broken = true;
            process.destroy();
            return new Result(out, err, -1);
        }

        // Returns what follows the marker on its line, or null at end of stream.
        private static String readUntil(InputStream in, String marker, List<String> lines) throws IOException {
            String line;
            while ((line = readLine(in)) != null) {
                int at = line.indexOf(marker);
                if (at < 0) {
                    lines.add(line);
                    continue;
                }
                // Output without a final newline shares the marker's line.
                if (at > 0)
                    lines.add(line.substring(0, at));
                return line.substring(at + marker.length());
            }
            return null;
        }

        private static String readLine(InputStream in) throws IOException {
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) != -1 && b != '\n')
                line.write(b);
            if (b == -1 && line.size() == 0)
                return null;
            return new String(line.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
