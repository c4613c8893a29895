package com.zaltetia.ragib.appbackup.iap.utils._static;

import android.text.TextUtils;

import com.zaltetia.ragib.appbackup.iap.models.FilePermissionInfo;
import com.zaltetia.ragib.appbackup.iap.shell.CommandResult;
import com.zaltetia.ragib.appbackup.iap.shell.Shell;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Collection of shell utility methods.
 */
public final class ShellUtils {

    /**
     * Wrap a value in single quotes so the shell passes it on as one literal word.
     *
     * @param value The value to quote.
     *
     * @return The quoted value.
     */
    private static String quote(String value) {
        // Closes the quote, emits an escaped quote and reopens it, so it's becomes 'it'\''s' and
        // the shell sees a single literal word with no expansion.
        return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
    }

    /**
     * Remove a specific file.
     *
     * @param basePath The base file path.
     * @param filePath The target file path.
     * @param asRoot   Whether to remove the file as the root user.
     */
    public static void removeFile(String basePath, String filePath, boolean asRoot) {
        // A trailing separator is dropped so that joining with File.separator later gives
        // "/data/x" rather than "/data//x".
        if (basePath != null && basePath.endsWith(File.separator)) {
            basePath = basePath.substring(0, basePath.length() - 1);
        }
        if (filePath.endsWith(File.separator)) {
            filePath = filePath.substring(0, filePath.length() - 1);
        }

        if (asRoot) {
            if (basePath != null) {
                // The cd is given in the same run call as the command so that a relative filePath
                // resolves against basePath.
                Shell.SU.run(String.format("cd %s", quote(basePath)), String.format("rm -f %s", quote(filePath)));
            } else {
                Shell.SU.run(String.format("rm -f %s", quote(filePath)));
            }
        } else {
            if (basePath != null) {
                Shell.SH.run(String.format("cd %s", quote(basePath)), String.format("rm -f %s", quote(filePath)));
            } else {
                Shell.SH.run(String.format("rm -f %s", quote(filePath)));
            }
        }
    }

    /**
     * Remove files specified with a path.
     *
     * @param basePath      The base file path.
     * @param filePath      The target file path. If <code>removeBaseDir</code> is <i>false</i>, all sub-files and sub-directories of
     *                      <code>filePath</code> will be removed.
     * @param removeBaseDir Whether to remove the target path itself instead of only its children.
     * @param asRoot        Whether to delete the files as the root user.
     */
    public static void removeFiles(String basePath, String filePath, boolean removeBaseDir, boolean asRoot) {
        if (basePath != null && basePath.endsWith(File.separator)) {
            basePath = basePath.substring(0, basePath.length() - 1);
        }
        if (filePath.endsWith(File.separator)) {
            filePath = filePath.substring(0, filePath.length() - 1);
        }

        if (removeBaseDir) {
            if (asRoot) {
                if (basePath != null) {
                    Shell.SU.run(String.format("cd %s", quote(basePath)), String.format("rm -rf %s", quote(filePath)));
                } else {
                    Shell.SU.run(String.format("rm -rf %s", quote(filePath)));
                }
            } else {
                if (basePath != null) {
                    Shell.SH.run(String.format("cd %s", quote(basePath)), String.format("rm -rf %s", quote(filePath)));
                } else {
                    Shell.SH.run(String.format("rm -rf %s", quote(filePath)));
                }
            }
        } else {
            // Children are listed with full paths, hidden ones included because of -a. Each is
            // removed in its own call, which leaves filePath itself in place.
            List<String> childPaths = listChildPaths(basePath, filePath, true, asRoot);
            for (int i = 0; i < childPaths.size(); i++) {
                if (asRoot) {
                    if (basePath != null) {
                        Shell.SU.run(String.format("cd %s", quote(basePath)), String.format("rm -rf %s", quote(childPaths.get(i))));
                    } else {
                        Shell.SU.run(String.format("rm -rf %s", quote(childPaths.get(i))));
                    }
                } else {
                    if (basePath != null) {
                        Shell.SH.run(String.format("cd %s", quote(basePath)), String.format("rm -rf %s", quote(childPaths.get(i))));
                    } else {
                        Shell.SH.run(String.format("rm -rf %s", quote(childPaths.get(i))));
                    }
                }
            }
        }
    }

    /**
     * Get [immediate] children file paths of the specified path.
     *
     * @param basePath The base file path.
     * @param filePath The target file path.
     * @param fullPath Whether to get full children file paths or just simple names of children.
     * @param asRoot   Whether to list files as the root user.
     *
     * @return List of children file paths.
     */
    public static List<String> listChildPaths(String basePath, String filePath, boolean fullPath, boolean asRoot) {
        if (basePath != null && basePath.endsWith(File.separator)) {
            basePath = basePath.substring(0, basePath.length() - 1);
        }
        if (filePath.endsWith(File.separator)) {
            filePath = filePath.substring(0, filePath.length() - 1);
        }

        List<String> pathsList = new ArrayList<>(0);
        CommandResult result = null;

        if (asRoot) {
            if (basePath != null) {
                result = Shell.SU.run(String.format("cd %s", quote(basePath)), String.format("ls -1a %s", quote(filePath)));
            } else {
                result = Shell.SU.run(String.format("ls -1a %s", quote(filePath)));
            }
        } else {
            if (basePath != null) {
                result = Shell.SH.run(String.format("cd %s", quote(basePath)), String.format("ls -1a %s", quote(filePath)));
            } else {
                result = Shell.SH.run(String.format("ls -1a %s", quote(filePath)));
            }
        }

        if (result.isSuccessful()) {
            String[] resultStrings = result.getStdout().split("\n");
            String pathPrefix = "";
            if (fullPath) {
                if (basePath != null) {
                    // With fullPath the prefix is base/file/, so "x" listed under base "/data" and
                    // file "d" becomes "/data/d/x".
                    pathPrefix = basePath + File.separator + filePath + File.separator;
                } else {
                    pathPrefix = filePath + File.separator;
                }
            }

            // Sometimes it may start with ".", "..", and other paths. Figure out if children paths begin from index 0 or 2.
            if (resultStrings != null && resultStrings.length >= 2 && resultStrings[0].equals(".") && resultStrings[1].equals("..")) {
                for (int i = 2; i < resultStrings.length; i++) {
                    pathsList.add(pathPrefix + resultStrings[i]);
                }
            } else {
                for (int i = 0; i < resultStrings.length; i++) {
                    pathsList.add(pathPrefix + resultStrings[i]);
                }
            }
        }

        return pathsList;
    }

    /**
     * Create a directory if it doesn't exist.
     *
     * @param basePath The base file path.
     * @param filePath The target file path.
     * @param asRoot   Whether to create the directory as the root user.
     *
     * @return <b>0</b> if failed, <b>1</b> if the directory exists, <b>2</b> if the directory has been created.
     */
    public static int createDirIfNotExist(String basePath, String filePath, boolean asRoot) {
        if (basePath != null && basePath.endsWith(File.separator)) {
            basePath = basePath.substring(0, basePath.length() - 1);
        }
        if (filePath.endsWith(File.separator)) {
            filePath = filePath.substring(0, filePath.length() - 1);
        }

        CommandResult result = null;

        if (asRoot) {
            if (basePath != null) {
                result = Shell.SU.run(String.format("cd %s", quote(basePath)), String.format("[ -d %s ] && echo \"true\"", quote(filePath)));
            } else {
                result = Shell.SU.run(String.format("[ -d %s ] && echo \"true\"", quote(filePath)));
            }
        } else {
            if (basePath != null) {
                result = Shell.SH.run(String.format("cd %s", quote(basePath)), String.format("[ -d %s ] && echo \"true\"", quote(filePath)));
            } else {
                result = Shell.SH.run(String.format("[ -d %s ] && echo \"true\"", quote(filePath)));
            }
        }

        // A match means the path is already a directory. Any other result, including a failed
        // test, falls through to mkdir -p, which also succeeds when the directory exists.
        if (result.isSuccessful() && result.getStdout().equals("true")) {
            return 1;
        } else {
            if (asRoot) {
                result = Shell.SU.run(String.format("%smkdir -p %s", ((basePath != null) ? String.format("cd %s && ", quote(basePath)) : ""), quote(filePath)));
            } else {
                result = Shell.SH.run(String.format("%smkdir -p %s", ((basePath != null) ? String.format("cd %s && ", quote(basePath)) : ""), quote(filePath)));
            }

            if (result.isSuccessful()) {
                return 2;
            } else {
                return 0;
            }
        }
    }

    /**
     * Get {@link FilePermissionInfo} objects of file components specified by the <code>find</code> command that match a specific path.
     *
     * @param basePath         The base file path.
     * @param filePath         The target file path.
     * @param fileType         The file type specified as a string, that can be used as the value of the <code>-type</code> arg.<br>
     *                         E.g. <i>f</i> for files, <i>d</i> for directories etc.
     * @param maxDepth         The value for the <code>-maxdepth</code> arg.
     * @param includeTargetDir Whether to include the target directory path in the resulting list.
     * @param asRoot           Whether to list files as the root user.
     *
     * @return Map with file paths as keys and {@link FilePermissionInfo} objects as values of file components that match a specific path.
     */
    public static Map<String, FilePermissionInfo> getDirectoryComponentsInfoMap(String basePath, String filePath, String fileType, int maxDepth,
                                                                                boolean includeTargetDir, boolean asRoot) {
        if (basePath != null && basePath.endsWith(File.separator)) {
            basePath = basePath.substring(0, basePath.length() - 1);
        }
        if (filePath.endsWith(File.separator)) {
            filePath = filePath.substring(0, filePath.length() - 1);
        }

        Map<String, FilePermissionInfo> pathInfoMap = new HashMap<>(0);
        // The stat format is passed as a String.format argument rather than written into the
        // pattern, so its % signs reach the shell untouched. With filePath "dir", fileType "f" and
        // maxDepth 1 the command is: find 'dir/' -type 'f' -maxdepth 1 -exec stat -c "%A %a %u %U
        // %g %G %s %n" {} \;
        String findCommand = String.format("find %s -exec stat -c %s {} \\;",
                quote(filePath + "/") +
                        ((fileType != null) ? String.format(" -type %s", quote(fileType)) : "") +
                        ((maxDepth >= 0) ? String.format(" -maxdepth %s", maxDepth) : ""),
                "\"%A %a %u %U %g %G %s %n\"");
        CommandResult result = null;

        if (basePath != null) {
            if (asRoot) {
                result = Shell.SU.run(String.format("cd %s", quote(basePath)), findCommand);
            } else {
                result = Shell.SH.run(String.format("cd %s", quote(basePath)), findCommand);
            }
        } else {
            if (asRoot) {
                result = Shell.SU.run(findCommand);
            } else {
                result = Shell.SH.run(findCommand);
            }
        }

        if (result.isSuccessful()) {
            String resultString = result.getStdout();
            if (!resultString.isEmpty()) {
                String[] resultComponents = resultString.split("\n");
                for (int i = 0; i < resultComponents.length; i++) {
                    try {
                        // Fields are split on single spaces and empty tokens are dropped. The
                        // indices follow the stat format: 0 %A, 1 %a, 2 %u, 3 %U, 4 %g, 5 %G, 6
                        // %s, and 7 onward is %n.
                        String[] resultComponent = resultComponents[i].split(" ", 8);
                        List<String> resultComponentList = new ArrayList<>(0);
                        for (int n = 0; n < resultComponent.length; n++) {
                            if (!TextUtils.isEmpty(resultComponent[n])) {
                                resultComponentList.add(resultComponent[n]);
                            }
                        }
                        FilePermissionInfo pInfo;
                        String systemFilePath = ((basePath != null) ? basePath + File.separator : "");
                        StringBuilder systemFilePathBuilder = new StringBuilder(systemFilePath);
                        // The split stops at index 7, so a name containing spaces stays whole in
                        // that one token.
                        for (int j = 7; j < resultComponentList.size(); j++) {
                            systemFilePathBuilder.append(resultComponentList.get(j));
                            if (j < resultComponentList.size() - 1) {
                                systemFilePathBuilder.append(" ");
                            }
                        }
                        systemFilePath = systemFilePathBuilder.toString();
                        // The key is basePath plus the path as find printed it, which is relative
                        // to basePath after the cd. The simple name is the text after the last
                        // separator.
                        pathInfoMap.put(systemFilePath, pInfo = new FilePermissionInfo(systemFilePath,
                                (systemFilePath.contains(File.separator)) ? systemFilePath.substring(systemFilePath.lastIndexOf(File.separator) + 1)
                                        : systemFilePath,
                                resultComponentList.get(0), resultComponentList.get(3), resultComponentList.get(5),
                                Long.parseLong(resultComponentList.get(6)), Integer.parseInt(resultComponentList.get(2)),
                                Integer.parseInt(resultComponentList.get(4)), Integer.parseInt(resultComponentList.get(1))));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // The target can appear keyed as "base/dir" or, because of the trailing separator given to
        // find, as "base/dir/". Both keys are removed.
        if (!includeTargetDir) {
            pathInfoMap.remove((basePath != null) ? basePath + File.separator + filePath : filePath);
            pathInfoMap.remove(((basePath != null) ? basePath + File.separator + filePath : filePath) + File.separator);
        }

        return pathInfoMap;
    }

    /**
     * Get {@link FilePermissionInfo} object of the specified file.
     *
     * @param basePath The base file path.
     * @param filePath The target file path.
     * @param asRoot   Whether to list files as the root user.
     *
     * @return {@link FilePermissionInfo} object of the specified file.
     */
    public static FilePermissionInfo getFileInfo(String basePath, String filePath, boolean asRoot) {
        if (basePath != null && basePath.endsWith(File.separator)) {
            basePath = basePath.substring(0, basePath.length() - 1);
        }
        if (filePath.endsWith(File.separator)) {
            filePath = filePath.substring(0, filePath.length() - 1);
        }

        try {
            FilePermissionInfo pInfo;
            String cmd;
            // The stat format matches the one used by getDirectoryComponentsInfoMap so that the
            // same field indices apply.
            cmd = String.format("%sstat -c %s %s", ((basePath != null) ? String.format("cd %s; ", quote(basePath)) : ""),
                    "\"%A %a %u %U %g %G %s %n\"", quote(filePath));

            CommandResult result = null;
            if (basePath != null) {
                if (asRoot) {
                    result = Shell.SU.run(String.format("cd %s", quote(basePath)), cmd);
                } else {
                    result = Shell.SH.run(String.format("cd %s", quote(basePath)), cmd);
                }
            } else {
                if (asRoot) {
                    result = Shell.SU.run(cmd);
                } else {
                    result = Shell.SH.run(cmd);
                }
            }

            if (result.isSuccessful()) {
                String[] resultComponent = result.getStdout().split(" ");
                List<String> resultComponentList = new ArrayList<>(0);
                for (int n = 0; n < resultComponent.length; n++) {
                    if (!TextUtils.isEmpty(resultComponent[n])) {
                        resultComponentList.add(resultComponent[n]);
                    }
                }
                String systemFilePath = ((basePath != null) ? basePath + File.separator : "");
                StringBuilder systemFilePathBuilder = new StringBuilder(systemFilePath);
                for (int j = 7; j < resultComponentList.size(); j++) {
                    systemFilePathBuilder.append(resultComponentList.get(j));
                    if (j < resultComponentList.size() - 1) {
                        systemFilePathBuilder.append(" ");
                    }
                }
                systemFilePath = systemFilePathBuilder.toString();
                pInfo = new FilePermissionInfo(systemFilePath,
                        (systemFilePath.contains(File.separator)) ? systemFilePath.substring(systemFilePath.lastIndexOf(File.separator) + 1)
                                : systemFilePath,
                        resultComponentList.get(0), resultComponentList.get(3), resultComponentList.get(5),
                        Long.parseLong(resultComponentList.get(6)), Integer.parseInt(resultComponentList.get(2)),
                        Integer.parseInt(resultComponentList.get(4)), Integer.parseInt(resultComponentList.get(1)));
                return pInfo;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Crude implementation to convert symbolic file permissions to an integer value.
     *
     * @param filePermissions Symbolic file permissions.
     *
     * @return An integer file permission value.
     */
    private static int getPermInt(String filePermissions) {
        try {
            Map<Character, Integer> permissionsIntMap = new HashMap<>(0);
            permissionsIntMap.put('r', 4);
            permissionsIntMap.put('w', 2);
            permissionsIntMap.put('x', 1);
            permissionsIntMap.put('-', 0);
            permissionsIntMap.put('s', 1);
            permissionsIntMap.put('S', 0);
            permissionsIntMap.put('t', 1);
            permissionsIntMap.put('T', 0);

            String permissionsFound = filePermissions;
            // The first character is the file type and is not part of the mode.
            permissionsFound = permissionsFound.substring(1);
            String uPermF = permissionsFound.substring(0, 3);
            String gPermF = permissionsFound.substring(3, 6);
            String aPermF = permissionsFound.substring(6);
            int specialPermFInt, uPermFInt, gPermFInt, aPermFInt;

            // Each triplet is summed from the map. Here s and t count as execute set and S and T
            // as execute clear, while their position decides the special digit: 4 for user s, 2
            // for group s, 1 for other t. For example "-rwsr-x--T" gives special 5, user 7, group
            // 5, other 0.
            uPermFInt = permissionsIntMap.get(uPermF.charAt(0)) + permissionsIntMap.get(uPermF.charAt(1)) + permissionsIntMap.get(uPermF.charAt(2));
            specialPermFInt = (uPermF.charAt(2) == 's' || uPermF.charAt(2) == 'S') ? 4 : 0;
            gPermFInt = permissionsIntMap.get(gPermF.charAt(0)) + permissionsIntMap.get(gPermF.charAt(1)) + permissionsIntMap.get(gPermF.charAt(2));
            specialPermFInt += (gPermF.charAt(2) == 's' || gPermF.charAt(2) == 'S') ? 2 : 0;
            aPermFInt = permissionsIntMap.get(aPermF.charAt(0)) + permissionsIntMap.get(aPermF.charAt(1)) + permissionsIntMap.get(aPermF.charAt(2));
            specialPermFInt += (aPermF.charAt(2) == 't' || aPermF.charAt(2) == 'T') ? 1 : 0;

            // The digits are concatenated and parsed as decimal, so "-rwsr-x--T" returns 5750,
            // whose digits read as octal. A character missing from the map or a string shorter
            // than ten characters ends in the catch and gives -1.
            return Integer.parseInt(String.format("%s%s%s%s", specialPermFInt, uPermFInt, gPermFInt, aPermFInt));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * Get target file path of a symbolic link.
     *
     * @param basePath        The base file path.
     * @param linkPath        The target link path.
     * @param includeBasePath Whether to include the base file path in the resulting target path.
     * @param asRoot          Whether to list files as the root user.
     *
     * @return Target file path of a symbolic link.
     */
    public static String getLinkTargetPath(String basePath, String linkPath, boolean includeBasePath, boolean asRoot) {
        // "FAILED" is printed when the path is not a symlink, so callers get null both for
        // non-links and for failed commands.
        String cmd = String.format("path=%s", quote(linkPath)) + "\n" +
                "if [ -L \"$path\" ]\n" +
                "then\n" +
                "   stat -c \"%N\" \"$path\"\n" +
                "else\n" +
                "   echo \"FAILED\"\n" +
                "fi";

        CommandResult result = null;
        if (basePath != null) {
            if (asRoot) {
                result = Shell.SU.run(String.format("cd %s", quote(basePath)), cmd);
            } else {
                result = Shell.SH.run(String.format("cd %s", quote(basePath)), cmd);
            }
        } else {
            if (asRoot) {
                result = Shell.SU.run(cmd);
            } else {
                result = Shell.SH.run(cmd);
            }
        }

        if (result.isSuccessful()) {
            String resultString = result.getStdout();
            if (!resultString.equals("FAILED")) {
                // stat %N prints 'link' -> 'target'. Any other number of " -> " separated parts,
                // as when a name itself contains " -> ", returns null.
                String[] linkPathComponents = resultString.split(" -> ");
                List<String> linkPathComponentList = new ArrayList<>(0);
                for (int i = 0; i < linkPathComponents.length; i++) {
                    if (!TextUtils.isEmpty(linkPathComponents[i])) {
                        linkPathComponentList.add(linkPathComponents[i]);
                    }
                }
                if (linkPathComponentList.size() == 2) {
                    // Strips the quote characters around the target, so 'lib/a.so' becomes
                    // lib/a.so.
                    String linkTargetPath = linkPathComponentList.get(1).substring(1, linkPathComponentList.get(1).length() - 1);
                    if (includeBasePath) {
                        if (!linkTargetPath.startsWith(File.separator)) {
                            // A relative target is resolved against the link's own directory. With
                            // base "/data", link "x/l" and target "../b" the result is
                            // "/data/x/../b". Absolute targets are returned unchanged.
                            linkTargetPath = ((basePath != null) ? basePath + File.separator + linkPath : linkPath).substring(0,
                                    ((basePath != null) ? basePath + File.separator + linkPath : linkPath).lastIndexOf(File.separator) + 1) +
                                    linkTargetPath;
                        }
                    }
                    return linkTargetPath;
                }
            }
        }

        return null;
    }

    /**
     * Check if the symbolic link is broken or not.
     *
     * @param basePath The base file path.
     * @param linkPath The target link path.
     * @param asRoot   Whether to list files as the root user.
     *
     * @return Whether the symbolic link is broken or not.
     */
    public static boolean isLinkBroken(String basePath, String linkPath, boolean asRoot) {
        // The raw target is fetched, without the base joined in, so that a relative target can be
        // checked from the link's directory.
        String linkTargetPath = getLinkTargetPath(basePath, linkPath, false, asRoot);
        if (linkTargetPath != null) {
            linkPath = ((basePath != null) ? basePath + File.separator + linkPath : linkPath);
            // When the link path has no separator after its first character, there is no base and
            // the target is checked from the shell's starting directory.
            String linkBasePath = linkPath.lastIndexOf(File.separator) > 0 ? linkPath.substring(0, linkPath.lastIndexOf(File.separator)) : null;
            return !ShellUtils.exists(linkBasePath, linkTargetPath, asRoot);
        }

        // A path that is not a readable symlink is reported as not broken.
        return false;
    }

    /**
     * Check if a file exists or not.
     *
     * @param basePath The base file path.
     * @param filePath The target file path.
     * @param asRoot   Whether to list files as the root user.
     *
     * @return Whether a file exists or not.
     */
    public static boolean fileExists(String basePath, String filePath, boolean asRoot) {
        // test -f follows symlinks, so a link to a regular file also gives "Y".
        String cmd = String.format("path=%s", quote(filePath)) + "\n" +
                "if [ -f \"$path\" ]\n" +
                "then\n" +
                "   echo \"Y\"\n" +
                "else\n" +
                "   echo \"N\"\n" +
                "fi";

        CommandResult result = null;
        if (basePath != null) {
            if (asRoot) {
                result = Shell.SU.run(String.format("cd %s", quote(basePath)), cmd);
            } else {
                result = Shell.SH.run(String.format("cd %s", quote(basePath)), cmd);
            }
        } else {
            if (asRoot) {
                result = Shell.SU.run(cmd);
            } else {
                result = Shell.SH.run(cmd);
            }
        }

        return result.isSuccessful() && result.getStdout().equals("Y");
    }

    /**
     * Check if a directory exists or not.
     *
     * @param basePath The base file path.
     * @param dirPath  The target directory path.
     * @param asRoot   Whether to list files as the root user.
     *
     * @return Whether a directory exists or not.
     */
    public static boolean dirExists(String basePath, String dirPath, boolean asRoot) {
        // test -d follows symlinks, so a link to a directory also gives "Y".
        String cmd = String.format("path=%s", quote(dirPath)) + "\n" +
                "if [ -d \"$path\" ]\n" +
                "then\n" +
                "   echo \"Y\"\n" +
                "else\n" +
                "   echo \"N\"\n" +
                "fi";

        CommandResult result = null;
        if (basePath != null) {
            if (asRoot) {
                result = Shell.SU.run(String.format("cd %s", quote(basePath)), cmd);
            } else {
                result = Shell.SH.run(String.format("cd %s", quote(basePath)), cmd);
            }
        } else {
            if (asRoot) {
                result = Shell.SU.run(cmd);
            } else {
                result = Shell.SH.run(cmd);
            }
        }

        return result.isSuccessful() && result.getStdout().equals("Y");
    }

    /**
     * Check if a link exists or not.
     *
     * @param basePath The base file path.
     * @param linkPath The target link path.
     * @param asRoot   Whether to list files as the root user.
     *
     * @return Whether a link exists or not.
     */
    public static boolean linkExists(String basePath, String linkPath, boolean asRoot) {
        // test -L does not follow the link, so "Y" comes back even when the link's target is
        // missing.
        String cmd = String.format("path=%s", quote(linkPath)) + "\n" +
                "if [ -L \"$path\" ]\n" +
                "then\n" +
                "   echo \"Y\"\n" +
                "else\n" +
                "   echo \"N\"\n" +
                "fi";

        CommandResult result = null;
        if (basePath != null) {
            if (asRoot) {
                result = Shell.SU.run(String.format("cd %s", quote(basePath)), cmd);
            } else {
                result = Shell.SH.run(String.format("cd %s", quote(basePath)), cmd);
            }
        } else {
            if (asRoot) {
                result = Shell.SU.run(cmd);
            } else {
                result = Shell.SH.run(cmd);
            }
        }

        return result.isSuccessful() && result.getStdout().equals("Y");
    }

    /**
     * Check if a file or directory or link exists or not.
     *
     * @param basePath The base file path.
     * @param path     The target path.
     * @param asRoot   Whether to list files as the root user.
     *
     * @return Whether a file or directory or link exists or not.
     */
    public static boolean exists(String basePath, String path, boolean asRoot) {
        // stat first reports the entry's type, and the matching test operator then confirms it. A
        // failed stat, or a type with no operator, gives false.
        FilePermissionInfo pInfo = ShellUtils.getFileInfo(basePath, path, asRoot);
        if (pInfo != null) {
            String fileType = null;
            switch (pInfo.getFileType()) {
                case TYPE_DIR:
                    fileType = "d";
                    break;
                case TYPE_FILE:
                    fileType = "f";
                    break;
                case TYPE_SYMLINK:
                    // -L is used for symlinks because the other operators follow the link rather
                    // than test the link itself.
                    fileType = "L";
                    break;
                case TYPE_BLOCK_DEV:
                    fileType = "b";
                    break;
                case TYPE_PIPE:
                    fileType = "p";
                    break;
                case TYPE_CHAR_DEV:
                    fileType = "c";
                    break;
                case TYPE_SOCKET:
                    // Capital S is the socket test, and lowercase s would test for a non-empty
                    // file instead.
                    fileType = "S";
                    break;
                default:
                    break;
            }

            if (fileType != null) {
                String cmd = String.format("cd %s", quote(basePath)) + "\n" +
                        String.format("path=%s", quote(path)) + "\n" +
                        String.format("if [ -%s $path ]\n", fileType) +
                        "then\n" +
                        "   echo \"Y\"\n" +
                        "else\n" +
                        "   echo \"N\"\n" +
                        "fi";

                CommandResult result = null;
                if (basePath != null) {
                    if (asRoot) {
                        result = Shell.SU.run(String.format("cd %s", quote(basePath)), cmd);
                    } else {
                        result = Shell.SH.run(String.format("cd %s", quote(basePath)), cmd);
                    }
                } else {
                    if (asRoot) {
                        result = Shell.SU.run(cmd);
                    } else {
                        result = Shell.SH.run(cmd);
                    }
                }

                return result.isSuccessful() && result.getStdout().equals("Y");
            }
        }

        return false;
    }
}
