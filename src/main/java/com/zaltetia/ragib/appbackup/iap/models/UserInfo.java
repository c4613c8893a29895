/*
 * Builds a snapshot of the device's users by running "pm list users" through Shell.SU once, in the
 * constructor, and parsing each listed user into a UserInfoNode. Each node is indexed by id in a
 * map and added to a list of all users, and running ones are also added to a second list. The
 * owner and guest fields are chosen by their position in the output. The current-user lookups
 * resolve an id from the external storage path on SDK 24 and below, or from "am get-current-user"
 * otherwise, then look that id up in the map built at construction.
 */
package com.zaltetia.ragib.appbackup.iap.models;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import com.zaltetia.ragib.appbackup.iap.shell.CommandResult;
import com.zaltetia.ragib.appbackup.iap.shell.Shell;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserInfo
{
    private final Context context;
    /**
     * Keyed by the text between "{" and the first ":", so a repeated id replaces the earlier map
     * entry while all_users keeps both nodes.
     */
    private final Map<String, UserInfoNode> user_map;
    private final List<UserInfoNode> all_users, running_users;
    /**
     * OwnerInfo is the first user line and GuestInfo is the last one; both stay null when no users
     * are listed, and GuestInfo also stays null when only one user is listed.
     */
    private UserInfoNode OwnerInfo, GuestInfo;

    public UserInfo(Context context)
            throws Exception
    {
        this.context = context;
        this.user_map = new HashMap<>(0);
        this.all_users = new ArrayList<>(0);
        this.running_users = new ArrayList<>(0);

        CommandResult cmdResult = Shell.SU.run("pm list users");
        if (cmdResult.isSuccessful()) {

            String[] stdout_lines = cmdResult.getStdout().split("\n");
            // Starts at 1 to skip the first output line, which is a header rather than a user
            // entry.
            for (int i=1; i < stdout_lines.length; i++) {

                // Example: "    UserInfo{0:Owner:13} running" gives splits ["0","Owner","13"]. A
                // line without both braces makes substring throw, which aborts the whole
                // constructor.
                String[] splits = stdout_lines[i].substring(stdout_lines[i].indexOf("{") + 1, stdout_lines[i].indexOf("}")).split(":");
                // Skips the "}" and one separator character; Math.min keeps the start index in
                // range when nothing follows the brace, which yields "" and counts as not running.
                String running_state = stdout_lines[i].substring(Math.min(stdout_lines[i].lastIndexOf("}")+2, stdout_lines[i].length()));

                // A brace section with fewer than two ":"-separated fields makes splits[1] throw
                // here.
                UserInfoNode userInfoNode = new UserInfoNode(splits[0], splits[1], running_state.equals("running"));

                this.user_map.put(splits[0], userInfoNode);
                this.all_users.add(userInfoNode);
                // With a single user line, i == 1 takes the first branch, so that user becomes the
                // owner and not the guest.
                if (i == 1) this.OwnerInfo = userInfoNode;
                else if (i == stdout_lines.length-1) this.GuestInfo = userInfoNode;

                if (userInfoNode.isRunning())
                    this.running_users.add(userInfoNode);

            }
        }
        else
            throw new Exception("Error running user listing command.");
    }

    /**
     * Cuts the files path just before "/<package>/files" and returns its last segment. Example:
     * "/data/user/10/com.x/files" becomes "/data/user/10", giving "10". It uses the passed
     * context, not the field.
     */
    public String getCurrentUserId(Context context)
    {
        String appFilePathStr = context.getFilesDir().getAbsolutePath();
        appFilePathStr = appFilePathStr.substring(0, appFilePathStr.indexOf(String.format("/%s/files", context.getPackageName())));
        String userId = appFilePathStr.substring(appFilePathStr.lastIndexOf(File.separator)+1);
        // The legacy ".../data/<package>/files" layout has no user segment and belongs to the primary user "0".
        return userId.matches("\\d+") ? userId : "0";
    }

    /**
     * These getters return the live internal collections, so changes made by callers alter this
     * object's state.
     */
    public Map<String,UserInfoNode> getUserMap() {
        return user_map;
    }

    public List<UserInfoNode> getAllUsers() {
        return all_users;
    }

    public List<UserInfoNode> getRunningUsers() {
        return running_users;
    }

    public UserInfoNode getOwnerInfo() {
        return OwnerInfo;
    }

    public UserInfoNode getGuestInfo() {
        return GuestInfo;
    }

    /**
     * Returns null when the command fails, the id is not in user_map, or any exception occurs (the
     * exception is only printed). On SDK 24 and below, "/storage/emulated/0" gives the key "0".
     * Otherwise the command's stdout is used unchanged as the key, so it matches only if it equals
     * a listed id exactly.
     */
    public UserInfoNode getCurrentUserInfo()
    {
        UserInfoNode currentUserInfoNode = null;

        try {

            if (Build.VERSION.SDK_INT <= 24) {
                String currentExternalDirectoryStr = Environment.getExternalStorageDirectory().getAbsolutePath();
                currentExternalDirectoryStr = currentExternalDirectoryStr.substring(currentExternalDirectoryStr.lastIndexOf(File.separator)+1);

                currentUserInfoNode = user_map.get(currentExternalDirectoryStr);
            }
            else {
                CommandResult cmdResult = Shell.SU.run("am get-current-user");
                if (cmdResult.isSuccessful())
                    currentUserInfoNode = user_map.get(cmdResult.getStdout());
            }

        } catch (Exception e)
        {
            e.printStackTrace();
        }

        return currentUserInfoNode;
    }

    /**
     * Same lookup as getCurrentUserInfo, with the result wrapped in a one-element list; it returns
     * null rather than an empty list when no user is resolved.
     */
    public List<UserInfoNode> getCurrentUserInfoAsList()
    {
        List<UserInfoNode> userInfoNodes = null;

        try {
            UserInfoNode currentUserInfoNode = null;

            if (Build.VERSION.SDK_INT <= 24) {
                String currentExternalDirectoryStr = Environment.getExternalStorageDirectory().getAbsolutePath();
                currentExternalDirectoryStr = currentExternalDirectoryStr.substring(currentExternalDirectoryStr.lastIndexOf(File.separator)+1);

                currentUserInfoNode = user_map.get(currentExternalDirectoryStr);
            }
            else {
                CommandResult cmdResult = Shell.SU.run("am get-current-user");
                if (cmdResult.isSuccessful())
                    currentUserInfoNode = user_map.get(cmdResult.getStdout());
            }

            if (currentUserInfoNode != null) {
                userInfoNodes = new ArrayList<>(0);
                userInfoNodes.add(currentUserInfoNode);
            }

        } catch (Exception e)
        {
            e.printStackTrace();
        }

        return userInfoNodes;
    }
}
