/*
 * Lists the stored backups of one installed package, named by the "package" intent extra, in three
 * tabs: installer backups, external-data bundles and full-data bundles. Each tab has its own
 * adapter, and all three are rebuilt together by loadListData and sorted by the shared sort_mode.
 * Tapping an item opens a bottom-sheet menu to install, restore, share, inspect or delete it. A
 * long press enters a multi-select action mode, gated by a licence check, that shares or
 * batch-deletes the items marked in any adapter. Installs and restores run on worker threads,
 * using either root shell pm commands or a PackageInstaller session, and they report back through
 * runOnUiThread using the shared progress_dialog and general_dialog.
 */
package com.zaltetia.ragib.appbackup.iap.activities;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.zaltetia.ragib.appbackup.iap.R;
import com.zaltetia.ragib.appbackup.iap.adapters.DataBundleAdapter;
import com.zaltetia.ragib.appbackup.iap.adapters.InstallerBackupAdapter;
import com.zaltetia.ragib.appbackup.iap.biller.BillingManager;
import com.zaltetia.ragib.appbackup.iap.concurrent.AtomicWorker;
import com.zaltetia.ragib.appbackup.iap.concurrent.BatchWorker;
import com.zaltetia.ragib.appbackup.iap.concurrent.BatchWorkerUnitResult;
import com.zaltetia.ragib.appbackup.iap.dialogs.GeneralDialog;
import com.zaltetia.ragib.appbackup.iap.dialogs.GeneralDialogButtonData;
import com.zaltetia.ragib.appbackup.iap.enums.DataPackType;
import com.zaltetia.ragib.appbackup.iap.enums.InstallerType;
import com.zaltetia.ragib.appbackup.iap.interfaces.DialogButtonCallback;
import com.zaltetia.ragib.appbackup.iap.interfaces.RestoreInitializerCallback;
import com.zaltetia.ragib.appbackup.iap.menus.BottomSheetMenu;
import com.zaltetia.ragib.appbackup.iap.menus.BottomSheetMenuListener;
import com.zaltetia.ragib.appbackup.iap.models.CallLogBackupPackContainer;
import com.zaltetia.ragib.appbackup.iap.models.DataPackContainer;
import com.zaltetia.ragib.appbackup.iap.models.InstallSessionProperties;
import com.zaltetia.ragib.appbackup.iap.models.SourceContainer;
import com.zaltetia.ragib.appbackup.iap.runtime.RunTimeDataStorage;
import com.zaltetia.ragib.appbackup.iap.shell.CommandResult;
import com.zaltetia.ragib.appbackup.iap.shell.Shell;
import com.zaltetia.ragib.appbackup.iap.tools.AndroidFile;
import com.zaltetia.ragib.appbackup.iap.tools.AndroidZip;
import com.zaltetia.ragib.appbackup.iap.utils._dynamic.AttributeResolver;
import com.zaltetia.ragib.appbackup.iap.utils._dynamic.BackupFilter;
import com.zaltetia.ragib.appbackup.iap.utils._dynamic.EncryptionManager;
import com.zaltetia.ragib.appbackup.iap.utils._static.BackupUtils;
import com.zaltetia.ragib.appbackup.iap.utils._static.FileUtils;
import com.zaltetia.ragib.appbackup.iap.utils._static.GraphicUtils;
import com.zaltetia.ragib.appbackup.iap.utils._static.StreamUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class ApplicationBackupExplorerActivity extends AppCompatActivity
{
	/**
	 * Set only on the successful path of initializeAppData; used for every package lookup and for
	 * the PackageInstaller in installContainer.
	 */
	private PackageManager packageManager;
	private AttributeResolver attributeResolver;
	/**
	 * Package whose backups are shown, read from the "package" intent extra; it filters all three
	 * backup lists.
	 */
	private String packageName;
	/**
	 * Info of the installed target package; loadTitleBar reads its icon, label and package name.
	 */
	private PackageInfo currentPackage;
	
	private TabLayout backup_type_tab;
	private ListView backup_list;
	private SwipeRefreshLayout refresher;
	private ImageView app_icon;
	private TextView app_title, app_package;
	private ImageButton sort_options;
	/**
	 * One field is shared by every confirmation, error and sort dialog, so it always refers to the
	 * dialog created last, and onDestroy dismisses only that one. progress_dialog is built once
	 * and reused, with its text changed through progress_txt.
	 */
	private AlertDialog general_dialog, progress_dialog;
	private TextView progress_txt;
	private View empty_indicator_view;
	
	/**
	 * All three adapters are replaced by loadListData. Each one's marked sparse array holds the
	 * selection by list position, so any rebuild drops the current marks.
	 */
	private InstallerBackupAdapter installerAdapter;
	private DataBundleAdapter extDataBundleAdapter;
	private DataBundleAdapter fullDataBundleAdapter;
	
	/**
	 * Sort codes: 1/2 are version ascending/descending, 3/4 are file size ascending/descending,
	 * 5/6 are backup time ascending/descending. Any other value sorts by version descending in the
	 * comparators.
	 */
	private int sort_mode;
	private BottomSheetMenu bottomSheetMenu;
	/**
	 * Non-null exactly while the selection action mode is active; taps then toggle marks instead
	 * of opening menus, and pull-to-refresh is ignored.
	 */
	private MultiSelectActionMode multiSelectActionMode;
	/**
	 * Gson instance handed to BackupFilter and SourceContainer when they read backup metadata.
	 */
	private Gson parser;
	
	/**
	 * Applies the stored theme before inflating the layout, because setTheme has to come before
	 * setContentView for the views to take on its attributes.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// With no preference handler in the shared runtime storage, the activity builds no UI. It
		// clears its task affinity and starts the launcher activity instead.
		if(RunTimeDataStorage.preferenceHandler == null)
		{
			finishAffinity();
			startActivity(new Intent(ApplicationBackupExplorerActivity.this, LauncherActivity.class));
		}
		else
		{
			// Theme ids 1–3 are fixed themes. Ids 4–7 follow the system night mode, each choosing
			// between a dark and a light style. For example, id 6 gives DarkNoActionBar at night
			// and BlackWhiteNoActionBar by day. Id 0 and unknown ids use AppThemeNoActionBar.
			switch(RunTimeDataStorage.preferenceHandler.getInt("theme_id", 0, false))
			{
				case 1: setTheme(R.style.BlackWhiteNoActionBar); break;
				case 2: setTheme(R.style.DarkNoActionBar); break;
				case 3: setTheme(R.style.DeepDarkNoActionBar); break;
				case 4:
				{
					if((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) setTheme(R.style.DarkNoActionBar);
					else setTheme(R.style.AppThemeNoActionBar);
					break;
				}
				case 5:
				{
					if((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) setTheme(R.style.DeepDarkNoActionBar);
					else setTheme(R.style.AppThemeNoActionBar);
					break;
				}
				case 6:
				{
					if((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) setTheme(R.style.DarkNoActionBar);
					else setTheme(R.style.BlackWhiteNoActionBar);
					break;
				}
				case 7:
				{
					if((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) setTheme(R.style.DeepDarkNoActionBar);
					else setTheme(R.style.BlackWhiteNoActionBar);
					break;
				}
				default: setTheme(R.style.AppThemeNoActionBar);
			}
			setContentView(R.layout.activity_application_backup_explorer);
			initialize();
		}
	}
	
	/**
	 * Dismisses the last general dialog so it does not outlive the activity window; a failure to
	 * dismiss is only logged.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if(general_dialog != null)
		{
			try
			{
				general_dialog.dismiss();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Views are bound first because the data loaders and title bar write into them. If the package
	 * lookup fails, the user sees a retry toast and the activity closes.
	 */
	private void initialize()
	{
		initializeUIComponents();
		if(initializeAppData())
		{
			loadTitleBar();
			loadListData();
		}
		else
		{
			Toast.makeText(ApplicationBackupExplorerActivity.this, R.string.something_wrong_retry, Toast.LENGTH_SHORT).show();
			finish();
		}
	}
	
	/**
	 * Binds views and wires every listener: tab switching, item taps, long presses,
	 * pull-to-refresh and the sort dialog.
	 */
	private void initializeUIComponents()
	{
		backup_type_tab = findViewById(R.id.backup_type_tab);
		backup_list = findViewById(R.id.backup_list);
		refresher = findViewById(R.id.refresher);
		app_icon = findViewById(R.id.app_icon);
		app_title = findViewById(R.id.app_title);
		app_package = findViewById(R.id.app_package);
		sort_options = findViewById(R.id.sort_options);
		empty_indicator_view = findViewById(R.id.empty_indicator_view);
		// The progress dialog cannot be cancelled, so each background flow has to dismiss it
		// itself on success and on failure.
		View progressView = getLayoutInflater().inflate(R.layout.data_load_page, null);
		progress_txt = progressView.findViewById(R.id.progress_txt);
		progress_dialog = new AlertDialog.Builder(ApplicationBackupExplorerActivity.this).setView(progressView).setCancelable(false).create();
		
		// Changing tabs only swaps which prebuilt adapter the list shows; no reload happens.
		backup_type_tab.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener()
		{
			@Override
			public void onTabSelected(TabLayout.Tab tab)
			{
				applyListData();
			}
			
			@Override
			public void onTabUnselected(TabLayout.Tab tab){ }
			
			@Override
			public void onTabReselected(TabLayout.Tab tab){ }
		});
		backup_list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id)
			{
				// In selection mode a tap toggles the mark at that position in the visible tab's
				// adapter. Unmarking deletes the key instead of storing false, so marked.size()
				// counts only the selected rows, which updateActionModeUi relies on.
				if(multiSelectActionMode != null)
				{
					switch(backup_type_tab.getSelectedTabPosition())
					{
						case 0:
						{
							if(installerAdapter.marked.get(position)) installerAdapter.marked.delete(position);
							else installerAdapter.marked.put(position, true);
							installerAdapter.notifyDataSetChanged();
							break;
						}
						case 1:
						{
							if(extDataBundleAdapter.marked.get(position)) extDataBundleAdapter.marked.delete(position);
							else extDataBundleAdapter.marked.put(position, true);
							extDataBundleAdapter.notifyDataSetChanged();
							break;
						}
						case 2:
						{
							if(fullDataBundleAdapter.marked.get(position)) fullDataBundleAdapter.marked.delete(position);
							else fullDataBundleAdapter.marked.put(position, true);
							fullDataBundleAdapter.notifyDataSetChanged();
							break;
						}
					}
					multiSelectActionMode.updateActionModeUi(false, false);
				}
				else
				{
					// Outside selection mode, a tap opens a bottom-sheet menu whose options depend
					// on the tab's container type.
					switch(backup_type_tab.getSelectedTabPosition())
					{
						case 0:
						{
							// Tab 0 always shows installerAdapter, so its items are
							// SourceContainer instances.
							final SourceContainer container = (SourceContainer) backup_list.getAdapter().getItem(position);
							if(container == null)
							{
								Toast.makeText(ApplicationBackupExplorerActivity.this, getString(R.string.Unexpected_Context_Menu_Err), Toast.LENGTH_SHORT).show();
								break;
							}
							bottomSheetMenu = new BottomSheetMenu(ApplicationBackupExplorerActivity.this, new BottomSheetMenuListener()
							{
								@Override
								public void onMenuItemSelected(MenuItem item)
								{
									int id = item.getItemId();
									// Installing does blocking package lookups and either shell or
									// installer work, so it runs on a new thread and touches views
									// only through runOnUiThread.
									if(id == R.id.installer_package_context_menu_0)
									{
										new Thread(new Runnable()
										{
											@Override
											public void run()
											{
												// Stays null when the package is not installed,
												// because the failed lookup is caught; that sends
												// the flow to the plain install branch below.
												PackageInfo currentContainerInfo = null;
												try
												{
													currentContainerInfo = packageManager.getPackageInfo(container.getPackageName(), 0);
												}
												catch(Exception e)
												{
													e.printStackTrace();
												}
												// A backup older than the installed version needs a
												// downgrade. Only the root path can do this, because
												// installContainerInBg uninstalls while keeping data
												// before reinstalling. Without root, the user gets
												// the rollback message instead.
												if(currentContainerInfo != null && container.getVersionCode() < currentContainerInfo.versionCode)
												{
													if(Shell.SU.available())
													{
														String app_name = container.getAppName();
														runOnUiThread(new Runnable()
														{
															@Override
															public void run()
															{
																progress_txt.setText(Html.fromHtml(String.format("%s <b>%s</b>", getString(R.string.installing_str), app_name)));
																progress_dialog.show();
															}
														});
														// This blocks the worker thread until the shell
														// install ends; the progress dialog shown just
														// before covers the wait.
														final boolean install_res = installContainerInBg(container);
														runOnUiThread(new Runnable()
														{
															@Override
															public void run()
															{
																progress_dialog.dismiss();
																Toast.makeText(ApplicationBackupExplorerActivity.this, (install_res ? R.string.installation_succeeded_str : R.string.installation_failed_str), Toast.LENGTH_SHORT).show();
															}
														});
													}
													else
													{
														runOnUiThread(new Runnable()
														{
															@Override
															public void run()
															{
																general_dialog = new GeneralDialog(
																	ApplicationBackupExplorerActivity.this,
																	getString(R.string.err_str),
																	getString(R.string.app_rollback_msg_str),
																	null,
																	true,
																	new GeneralDialogButtonData(getString(R.string.close), null),
																	null,
																	null
																).create();
																general_dialog.show();
															}
														});
													}
												}
												else
												{
													runOnUiThread(new Runnable()
													{
														@Override
														public void run()
														{
															Toast.makeText(ApplicationBackupExplorerActivity.this, R.string.preparing_, Toast.LENGTH_SHORT).show();
														}
													});
													// installContainerWithPermissionCheck returns false
													// both after showing the install-source permission
													// prompt and when extraction or session setup fails.
													// Either way this ends with a dismiss and a retry
													// toast. On success, the result arrives later
													// through the session callback.
													if(!installContainerWithPermissionCheck(container, null, true)) runOnUiThread(new Runnable()
													{
														@Override
														public void run()
														{
															progress_dialog.dismiss();
															Toast.makeText(ApplicationBackupExplorerActivity.this, R.string.something_wrong_retry, Toast.LENGTH_SHORT).show();
														}
													});
												}
											}
										}).start();
									}
									else if(id == R.id.installer_package_context_menu_1_0) sendSingleBackupFile(container.getSrc().getUri(), "com.google.android.apps.docs", "*/*", null, String.format(getString(R.string._app_not_installed), getString(R.string.cloud_gdrive)));
									else if(id == R.id.installer_package_context_menu_1_1) sendSingleBackupFile(container.getSrc().getUri(), "com.dropbox.android", "*/*", null, String.format(getString(R.string._app_not_installed), getString(R.string.cloud_dropbox)));
									else if(id == R.id.installer_package_context_menu_1_2) sendSingleBackupFile(container.getSrc().getUri(), "com.microsoft.skydrive", "*/*", null, String.format(getString(R.string._app_not_installed), getString(R.string.cloud_onedrive)));
									else if(id == R.id.installer_package_context_menu_1_3) sendSingleBackupFile(container.getSrc().getUri(), "mega.privacy.android.app", "*/*", null, String.format(getString(R.string._app_not_installed), getString(R.string.cloud_mega)));
									else if(id == R.id.installer_package_context_menu_1_4) sendSingleBackupFile(container.getSrc().getUri(), "ru.yandex.disk", "*/*", null, String.format(getString(R.string._app_not_installed), getString(R.string.cloud_yandex)));
									else if(id == R.id.installer_package_context_menu_1_5) sendSingleBackupFile(container.getSrc().getUri(), null, "*/*", getString(R.string.select_a_cloud_service), getString(R.string.cloud_services_unavailable));
									else if(id == R.id.installer_package_context_menu_2_0) sendSingleBackupFile(container.getSrc().getUri(), null, "*/*", getString(R.string.Share_Using), getString(R.string.no_sharable_medium_available));
									else if(id == R.id.installer_package_context_menu_2_1)
									{
										// Shares a plain-text store link for the backed-up
										// package, using the container's package name, through a
										// chooser.
										Intent intent = new Intent(Intent.ACTION_SEND);
										intent.setType("text/plain");
										intent.putExtra(Intent.EXTRA_SUBJECT, String.format("%s %s", getString(R.string.store_link_of_str), container.getAppName()));
										intent.putExtra(Intent.EXTRA_TEXT, String.format("https://play.google.com/store/apps/details?id=%s", container.getPackageName()));
										startActivity(Intent.createChooser(intent, getResources().getString(R.string.Share_Using)));
									}
									else if(id == R.id.installer_package_context_menu_4) startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(String.format("https://play.google.com/store/apps/details?id=%s", container.getPackageName()))));
									else if(id == R.id.installer_package_context_menu_5) startActivity(new Intent(ApplicationBackupExplorerActivity.this, AppInfoActivity.class).putExtra("src_uri", container.getSrc().getUri().toString()).putExtra("src_path", container.getSrc().getPath()).putExtra("src_size", container.getSrc().length()).putExtra("last_modified", container.getSrc().lastModified()).putExtra("src_type", container.getSrcType() == InstallerType.TYPE_SAPK ? InstallerType.TYPE_SAPK : InstallerType.TYPE_APK));
									else if(id == R.id.installer_package_context_menu_3)
									{
										// The backup file is deleted first. Its database entry and
										// list row are removed only when that deletion succeeds,
										// so a failed delete leaves all three in place.
										general_dialog = new GeneralDialog(
											ApplicationBackupExplorerActivity.this,
											getString(R.string.warning_str),
											getString(R.string.sure_to_continue_prompt),
											null,
											true,
											new GeneralDialogButtonData(getString(R.string.delete_str), new DialogButtonCallback()
											{
												@Override
												public void onButtonAction()
												{
													if(container.getSrc().delete())
													{
														// Installer backup entries are keyed by package name
														// and version code.
														RunTimeDataStorage.installer_backup_database.removeDatabaseEntry(container.getPackageName(), container.getVersionCode());
														installerAdapter.remove(container);
													}
												}
											}),
											new GeneralDialogButtonData(getString(R.string.cancel_btn_text),null),
											null
										).create();
										general_dialog.show();
									}
								}
							}, null, container.getAppIcon(), container.getAppName(), R.menu.installer_package_context_menu,
								attributeResolver.getColor(R.attr.list_bg_color), 0,
								attributeResolver.getColor(R.attr.primary_text_color), attributeResolver.getColor(R.attr.secondary_text_color),
								attributeResolver.getColor(R.attr.accent_color_ref), attributeResolver.getColor(R.attr.accent_color_ref));
							bottomSheetMenu.show();
							break;
						}
						case 1:
						{
							// Tab 1 shows extDataBundleAdapter, so its items are DataPackContainer
							// bundles of external data.
							final DataPackContainer container = (DataPackContainer) backup_list.getAdapter().getItem(position);
							if(container == null)
							{
								Toast.makeText(ApplicationBackupExplorerActivity.this, getString(R.string.Unexpected_Context_Menu_Err), Toast.LENGTH_SHORT).show();
								break;
							}
							bottomSheetMenu = new BottomSheetMenu(ApplicationBackupExplorerActivity.this, new BottomSheetMenuListener()
							{
								@Override
								public void onMenuItemSelected(MenuItem item)
								{
									int id = item.getItemId();
									// Passes needsOnlyDataInject as false, so
									// performDecryptInstallAndRestore installs the bundled app
									// when needed and restores no data.
									if(id == R.id.data_package_context_menu_0_0)
									{
										new Thread(new Runnable()
										{
											@Override
											public void run()
											{
												// Both versions start at -1. The installed version
												// is looked up only when the bundle contains an
												// installer; otherwise currentlyInstalledInfo stays
												// null, and the else branch passes installed false
												// and requireInstaller true.
												boolean requireInstaller, installed;
												PackageInfo currentlyInstalledInfo = null;
												int currentlyInstalledVersion = -1, destVersion = -1;
												try
												{
													if(container.containsInstaller())
													{
														currentlyInstalledInfo = packageManager.getPackageInfo(container.getPackageName(), 0);
														if(currentlyInstalledInfo != null) currentlyInstalledVersion = currentlyInstalledInfo.versionCode;
													}
													destVersion = container.getVersionCode();
												}
												catch(Exception e)
												{
													e.printStackTrace();
												}
												// Installed version is newer than the backed up one
												if(currentlyInstalledInfo != null && destVersion < currentlyInstalledVersion)
												{
													if(Shell.SU.available()) performDecryptInstallAndRestore(container, container.isEncrypted(), true, true, false, true);
													else runOnUiThread(new Runnable()
													{
														@Override
														public void run()
														{
															general_dialog = new GeneralDialog(
																ApplicationBackupExplorerActivity.this,
																getString(R.string.err_str),
																getString(R.string.app_rollback_msg_str),
																null,
																true,
																new GeneralDialogButtonData(getString(R.string.close), null),
																null,
																null
															).create();
															general_dialog.show();
														}
													});
												}
												else
												{
													// The installer is needed when the app is missing or
													// its version differs. For example, installed 20
													// with backup 25 gives true. Installed 30 with
													// backup 30 gives false. Installed 30 with backup 25
													// was already caught above as a downgrade.
													requireInstaller = currentlyInstalledInfo == null || destVersion != currentlyInstalledVersion;
													installed = currentlyInstalledInfo != null;
													performDecryptInstallAndRestore(container, container.isEncrypted(), installed, requireInstaller, false, Shell.SU.available());
												}
											}
										}).start();
									}
									else if(id == R.id.data_package_context_menu_0_1)
									{
										// Data-only restore: requireInstaller is false and
										// needsOnlyDataInject is true, so the data is restored
										// only when the app is already installed.
										new Thread(new Runnable()
										{
											@Override
											public void run()
											{
												// Above API level 29 (Q), this data-only restore
												// requires root. At or below it, the restore is
												// tried with or without root.
												if(Build.VERSION.SDK_INT > Build.VERSION_CODES.Q ? Shell.SU.available() : true)
												{
													PackageInfo currentlyInstalledInfo = null;
													try
													{
														currentlyInstalledInfo = packageManager.getPackageInfo(container.getPackageName(), 0);
													}
													catch(Exception e)
													{
														e.printStackTrace();
													}
													performDecryptInstallAndRestore(container, container.isEncrypted(), currentlyInstalledInfo != null, false, true, Shell.SU.available());
												}
												else runOnUiThread(new Runnable()
												{
													@Override
													public void run()
													{
														Toast.makeText(ApplicationBackupExplorerActivity.this, R.string.root_required_str, Toast.LENGTH_SHORT).show();
													}
												});
											}
										}).start();
									}
									else if(id == R.id.data_package_context_menu_0_2)
									{
										// Install where needed and then restore data. The
										// downgrade check mirrors the install-only option, but
										// needsOnlyDataInject is true, so data restore follows a
										// successful install.
										new Thread(new Runnable()
										{
											@Override
											public void run()
											{
												// The same API-level root gate as the data-only
												// option applies before any version checks.
												if(Build.VERSION.SDK_INT > Build.VERSION_CODES.Q ? Shell.SU.available() : true)
												{
													boolean requireInstaller, installed;
													PackageInfo currentlyInstalledInfo = null;
													int currentlyInstalledVersion = -1, destVersion = -1;
													try
													{
														if(container.containsInstaller())
														{
															currentlyInstalledInfo = packageManager.getPackageInfo(container.getPackageName(), 0);
															if(currentlyInstalledInfo != null) currentlyInstalledVersion = currentlyInstalledInfo.versionCode;
														}
														destVersion = container.getVersionCode();
													}
													catch(Exception e)
													{
														e.printStackTrace();
													}
													// Installed version is newer than the backed up one
													if(currentlyInstalledInfo != null && destVersion < currentlyInstalledVersion)
													{
														if(Shell.SU.available()) performDecryptInstallAndRestore(container, container.isEncrypted(), true, true, true, true);
														else runOnUiThread(new Runnable()
														{
															@Override
															public void run()
															{
																general_dialog = new GeneralDialog(
																	ApplicationBackupExplorerActivity.this,
																	getString(R.string.err_str),
																	getString(R.string.app_rollback_msg_str),
																	null,
																	true,
																	new GeneralDialogButtonData(getString(R.string.close), null),
																	null,
																	null
																).create();
																general_dialog.show();
															}
														});
													}
													else
													{
														// Same rule as above: reinstall when the app is
														// absent or its version differs from the backup's.
														requireInstaller = currentlyInstalledInfo == null || destVersion != currentlyInstalledVersion;
														installed = currentlyInstalledInfo != null;
														performDecryptInstallAndRestore(container, container.isEncrypted(), installed, requireInstaller, true, Shell.SU.available());
													}
												}
												else runOnUiThread(new Runnable()
												{
													@Override
													public void run()
													{
														Toast.makeText(ApplicationBackupExplorerActivity.this, R.string.root_required_str, Toast.LENGTH_SHORT).show();
													}
												});
											}
										}).start();
									}
									else if(id == R.id.data_package_context_menu_1_0) sendSingleBackupFile(container.getSrc().getUri(), "com.google.android.apps.docs", "*/*", null, String.format(getString(R.string._app_not_installed), getString(R.string.cloud_gdrive)));
									else if(id == R.id.data_package_context_menu_1_1) sendSingleBackupFile(container.getSrc().getUri(), "com.dropbox.android", "*/*", null, String.format(getString(R.string._app_not_installed), getString(R.string.cloud_dropbox)));
									else if(id == R.id.data_package_context_menu_1_2) sendSingleBackupFile(container.getSrc().getUri(), "com.microsoft.skydrive", "*/*", null, String.format(getString(R.string._app_not_installed), getString(R.string.cloud_onedrive)));
									else if(id == R.id.data_package_context_menu_1_3) sendSingleBackupFile(container.getSrc().getUri(), "mega.privacy.android.app", "*/*", null, String.format(getString(R.string._app_not_installed), getString(R.string.cloud_mega)));
									else if(id == R.id.data_package_context_menu_1_4) sendSingleBackupFile(container.getSrc().getUri(), "ru.yandex.disk", "*/*", null, String.format(getString(R.string._app_not_installed), getString(R.string.cloud_yandex)));
									else if(id == R.id.data_package_context_menu_1_5) sendSingleBackupFile(container.getSrc().getUri(), null, "*/*", getString(R.string.select_a_cloud_service), getString(R.string.cloud_services_unavailable));
									else if(id == R.id.data_package_context_menu_2) sendSingleBackupFile(container.getSrc().getUri(), null, "*/*", getString(R.string.Share_Using), getString(R.string.no_sharable_medium_available));
									else if(id == R.id.data_package_context_menu_3)
									{
										// The delete confirmation mirrors the installer tab, but
										// removes the entry from the external-data database.
										general_dialog = new GeneralDialog(
											ApplicationBackupExplorerActivity.this,
											getString(R.string.warning_str),
											getString(R.string.sure_to_continue_prompt),
											null,
											true,
											new GeneralDialogButtonData(getString(R.string.yes_str), new DialogButtonCallback()
											{
												@Override
												public void onButtonAction()
												{
													if(container.getSrc().delete())
													{
														// External-data entries are keyed by package name
														// plus version code when the bundle carries an
														// installer, and by version 0 when it does not.
														RunTimeDataStorage.ext_data_backup_database.removeDatabaseEntry(container.getPackageName(), container.containsInstaller() ? container.getVersionCode() : 0);
														extDataBundleAdapter.remove(container);
													}
												}
											}),
											new GeneralDialogButtonData(getString(R.string.cancel_btn_text),null),
											null
										).create();
										general_dialog.show();
									}
								}
							}, null, container.getAppIcon(), container.getName(), R.menu.data_package_context_menu,
								attributeResolver.getColor(R.attr.list_bg_color), 0,
								attributeResolver.getColor(R.attr.primary_text_color), attributeResolver.getColor(R.attr.secondary_text_color),
								attributeResolver.getColor(R.attr.accent_color_ref), attributeResolver.getColor(R.attr.accent_color_ref));
							bottomSheetMenu.show();
							break;
						}
						case 2:
						{
							// Tab 2 shows fullDataBundleAdapter; its menu mirrors tab 1 except for
							// the stricter root checks below.
							final DataPackContainer container = (DataPackContainer) backup_list.getAdapter().getItem(position);
							if(container == null)
							{
								Toast.makeText(ApplicationBackupExplorerActivity.this, getString(R.string.Unexpected_Context_Menu_Err), Toast.LENGTH_SHORT).show();
								break;
							}
							bottomSheetMenu = new BottomSheetMenu(ApplicationBackupExplorerActivity.this, new BottomSheetMenuListener()
							{
								@Override
								public void onMenuItemSelected(MenuItem item)
								{
									int id = item.getItemId();
									// Install-only option for full bundles. The logic is identical
									// to tab 1: a downgrade needs root, otherwise the installer is
									// used when absent or mismatched.
									if(id == R.id.data_package_context_menu_0_0)
									{
										new Thread(new Runnable()
										{
											@Override
											public void run()
											{
												boolean requireInstaller, installed;
												PackageInfo currentlyInstalledInfo = null;
												int currentlyInstalledVersion = -1, destVersion = -1;
												try
												{
													if(container.containsInstaller())
													{
														currentlyInstalledInfo = packageManager.getPackageInfo(container.getPackageName(), 0);
														if(currentlyInstalledInfo != null) currentlyInstalledVersion = currentlyInstalledInfo.versionCode;
													}
													destVersion = container.getVersionCode();
												}
												catch(Exception e)
												{
													e.printStackTrace();
												}
												// Installed version is newer than the backed up one
												if(currentlyInstalledInfo != null && destVersion < currentlyInstalledVersion)
												{
													if(Shell.SU.available()) performDecryptInstallAndRestore(container, container.isEncrypted(), true, true, false, true);
													else runOnUiThread(new Runnable()
													{
														@Override
														public void run()
														{
															general_dialog = new GeneralDialog(
																ApplicationBackupExplorerActivity.this,
																getString(R.string.err_str),
																getString(R.string.app_rollback_msg_str),
																null,
																true,
																new GeneralDialogButtonData(getString(R.string.close), null),
																null,
																null
															).create();
															general_dialog.show();
														}
													});
												}
												else
												{
													requireInstaller = currentlyInstalledInfo == null || destVersion != currentlyInstalledVersion;
													installed = currentlyInstalledInfo != null;
													performDecryptInstallAndRestore(container, container.isEncrypted(), installed, requireInstaller, false, Shell.SU.available());
												}
											}
										}).start();
									}
									else if(id == R.id.data_package_context_menu_0_1)
									{
										new Thread(new Runnable()
										{
											@Override
											public void run()
											{
												// Unlike the external tab, restoring full-data
												// bundles needs root on every API level.
												if(Shell.SU.available())
												{
													PackageInfo currentlyInstalledInfo = null;
													try
													{
														currentlyInstalledInfo = packageManager.getPackageInfo(container.getPackageName(), 0);
													}
													catch(Exception e)
													{
														e.printStackTrace();
													}
													performDecryptInstallAndRestore(container, container.isEncrypted(), currentlyInstalledInfo != null, false, true, Shell.SU.available());
												}
												else runOnUiThread(new Runnable()
												{
													@Override
													public void run()
													{
														Toast.makeText(ApplicationBackupExplorerActivity.this, R.string.root_required_str, Toast.LENGTH_SHORT).show();
													}
												});
											}
										}).start();
									}
									else if(id == R.id.data_package_context_menu_0_2)
									{
										new Thread(new Runnable()
										{
											@Override
											public void run()
											{
												// Install-plus-restore for full bundles, again gated
												// on root regardless of API level.
												if(Shell.SU.available())
												{
													boolean requireInstaller, installed;
													PackageInfo currentlyInstalledInfo = null;
													int currentlyInstalledVersion = -1, destVersion = -1;
													try
													{
														if(container.containsInstaller())
														{
															currentlyInstalledInfo = packageManager.getPackageInfo(container.getPackageName(), 0);
															if(currentlyInstalledInfo != null) currentlyInstalledVersion = currentlyInstalledInfo.versionCode;
														}
														destVersion = container.getVersionCode();
													}
													catch(Exception e)
													{
														e.printStackTrace();
													}
													// Installed version is newer than the backed up one
													if(currentlyInstalledInfo != null && destVersion < currentlyInstalledVersion)
													{
														if(Shell.SU.available()) performDecryptInstallAndRestore(container, container.isEncrypted(), true, true, true, true);
														else runOnUiThread(new Runnable()
														{
															@Override
															public void run()
															{
																general_dialog = new GeneralDialog(
																	ApplicationBackupExplorerActivity.this,
																	getString(R.string.err_str),
																	getString(R.string.app_rollback_msg_str),
																	null,
																	true,
																	new GeneralDialogButtonData(getString(R.string.close), null),
																	null,
																	null
																).create();
																general_dialog.show();
															}
														});
													}
													else
													{
														requireInstaller = currentlyInstalledInfo == null || destVersion != currentlyInstalledVersion;
														installed = currentlyInstalledInfo != null;
														performDecryptInstallAndRestore(container, container.isEncrypted(), installed, requireInstaller, true, Shell.SU.available());
													}
												}
												else runOnUiThread(new Runnable()
												{
													@Override
													public void run()
													{
														Toast.makeText(ApplicationBackupExplorerActivity.this, R.string.root_required_str, Toast.LENGTH_SHORT).show();
													}
												});
											}
										}).start();
									}
									else if(id == R.id.data_package_context_menu_1_0) sendSingleBackupFile(container.getSrc().getUri(), "com.google.android.apps.docs", "*/*", null, String.format(getString(R.string._app_not_installed), getString(R.string.cloud_gdrive)));
									else if(id == R.id.data_package_context_menu_1_1) sendSingleBackupFile(container.getSrc().getUri(), "com.dropbox.android", "*/*", null, String.format(getString(R.string._app_not_installed), getString(R.string.cloud_dropbox)));
									else if(id == R.id.data_package_context_menu_1_2) sendSingleBackupFile(container.getSrc().getUri(), "com.microsoft.skydrive", "*/*", null, String.format(getString(R.string._app_not_installed), getString(R.string.cloud_onedrive)));
									else if(id == R.id.data_package_context_menu_1_3) sendSingleBackupFile(container.getSrc().getUri(), "mega.privacy.android.app", "*/*", null, String.format(getString(R.string._app_not_installed), getString(R.string.cloud_mega)));
									else if(id == R.id.data_package_context_menu_1_4) sendSingleBackupFile(container.getSrc().getUri(), "ru.yandex.disk", "*/*", null, String.format(getString(R.string._app_not_installed), getString(R.string.cloud_yandex)));
									else if(id == R.id.data_package_context_menu_1_5) sendSingleBackupFile(container.getSrc().getUri(), null, "*/*", getString(R.string.select_a_cloud_service), getString(R.string.cloud_services_unavailable));
									else if(id == R.id.data_package_context_menu_2) sendSingleBackupFile(container.getSrc().getUri(), null, "*/*", getString(R.string.Share_Using), getString(R.string.no_sharable_medium_available));
									else if(id == R.id.data_package_context_menu_3)
									{
										// Deletes a full-data bundle. The file, its full-data
										// database entry and its list row are removed only if the
										// file deletion succeeds.
										general_dialog = new GeneralDialog(
											ApplicationBackupExplorerActivity.this,
											getString(R.string.warning_str),
											getString(R.string.sure_to_continue_prompt),
											null,
											true,
											new GeneralDialogButtonData(getString(R.string.yes_str), new DialogButtonCallback()
											{
												@Override
												public void onButtonAction()
												{
													if(container.getSrc().delete())
													{
														// Same key rule as the external tab: the version
														// code when an installer is bundled, otherwise 0.
														RunTimeDataStorage.full_data_backup_database.removeDatabaseEntry(container.getPackageName(), container.containsInstaller() ? container.getVersionCode() : 0);
														fullDataBundleAdapter.remove(container);
													}
												}
											}),
											new GeneralDialogButtonData(getString(R.string.cancel_btn_text),null),
											null
										).create();
										general_dialog.show();
									}
								}
							}, null, container.getAppIcon(), container.getName(), R.menu.data_package_context_menu,
								attributeResolver.getColor(R.attr.list_bg_color), 0,
								attributeResolver.getColor(R.attr.primary_text_color), attributeResolver.getColor(R.attr.secondary_text_color),
								attributeResolver.getColor(R.attr.accent_color_ref), attributeResolver.getColor(R.attr.accent_color_ref));
							bottomSheetMenu.show();
							break;
						}
					}
				}
			}
		});
		// A long press starts selection mode only if none is active and the licence check passes.
		// The press is always consumed by returning true, so no tap follows it.
		backup_list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
			{
				if(multiSelectActionMode == null)
				{
					if(BillingManager.checkLicence(ApplicationBackupExplorerActivity.this, false))
					{
						// The field is assigned inside the call, so it is already non-null for the
						// marking below and for later taps.
						startSupportActionMode(multiSelectActionMode = new MultiSelectActionMode());
						switch(backup_type_tab.getSelectedTabPosition())
						{
							case 0:
							{
								installerAdapter.marked.put(position, true);
								installerAdapter.notifyDataSetChanged();
								multiSelectActionMode.updateActionModeUi(false, false);
								break;
							}
							case 1:
							{
								extDataBundleAdapter.marked.put(position, true);
								extDataBundleAdapter.notifyDataSetChanged();
								multiSelectActionMode.updateActionModeUi(false, false);
								break;
							}
							case 2:
							{
								fullDataBundleAdapter.marked.put(position, true);
								fullDataBundleAdapter.notifyDataSetChanged();
								multiSelectActionMode.updateActionModeUi(false, false);
								break;
							}
						}
					}
				}
				return true;
			}
		});
		// The swipe indicator is cleared at once because loadListData's worker shows its own
		// progress. Reloading is skipped during selection, since rebuilding the adapters would
		// discard the marks.
		refresher.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
		{
			@Override
			public void onRefresh()
			{
				refresher.setRefreshing(false);
				if(multiSelectActionMode == null) loadListData();
			}
		});
		// Builds a sort dialog from two radio groups, property and order, whose combination maps
		// to one sort_mode code.
		sort_options.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				View dialog_page = getLayoutInflater().inflate(R.layout.sort_dlg_layout, null);
				final RadioGroup property_group = dialog_page.findViewById(R.id.property_group);
				final RadioGroup order_group = dialog_page.findViewById(R.id.order_group);
				RadioButton rb1 = dialog_page.findViewById(R.id.rb1);
				RadioButton rb2 = dialog_page.findViewById(R.id.rb2);
				RadioButton rb3 = dialog_page.findViewById(R.id.rb3);
				RadioButton order_asc = dialog_page.findViewById(R.id.order_asc);
				RadioButton order_desc = dialog_page.findViewById(R.id.order_desc);
				// rb1 and rb3 are relabelled as version and backup time. rb2 keeps its layout
				// label, and the comparators treat its codes 3 and 4 as file size.
				rb1.setText(R.string.version);
				rb3.setText(R.string.backup_time_str);
				
				// A one-element array lets the anonymous listeners below update the pending mode,
				// which a plain local variable could not do.
				final int[] mode = new int[]{0};
				// Preselects the radios from the current sort_mode. An unknown value falls back to
				// version ascending and sets the pending mode to 1.
				switch(sort_mode)
				{
					case 1:
					{
						property_group.check(R.id.rb1);
						order_group.check(R.id.order_asc);
						mode[0] = 1;
						break;
					}
					case 2:
					{
						property_group.check(R.id.rb1);
						order_group.check(R.id.order_desc);
						mode[0] = 2;
						break;
					}
					case 3:
					{
						property_group.check(R.id.rb2);
						order_group.check(R.id.order_asc);
						mode[0] = 3;
						break;
					}
					case 4:
					{
						property_group.check(R.id.rb2);
						order_group.check(R.id.order_desc);
						mode[0] = 4;
						break;
					}
					case 5:
					{
						property_group.check(R.id.rb3);
						order_group.check(R.id.order_asc);
						mode[0] = 5;
						break;
					}
					case 6:
					{
						property_group.check(R.id.rb3);
						order_group.check(R.id.order_desc);
						mode[0] = 6;
						break;
					}
					default:
					{
						property_group.check(R.id.rb1);
						order_group.check(R.id.order_asc);
						mode[0] = 1;
					}
				}
				// Recomputes the code from both groups whenever either changes. For example, rb3
				// with descending order gives 6.
				property_group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
				{
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId)
					{
						boolean ascending = order_group.getCheckedRadioButtonId() == R.id.order_asc;
						if(checkedId == R.id.rb1) mode[0] = ascending ? 1 : 2;
						else if(checkedId == R.id.rb2) mode[0] = ascending ? 3 : 4;
						else if(checkedId == R.id.rb3) mode[0] = ascending ? 5 : 6;
					}
				});
				order_group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
				{
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId)
					{
						int checkedProperty = property_group.getCheckedRadioButtonId();
						boolean ascending = checkedId == R.id.order_asc;
						if(checkedProperty == R.id.rb1) mode[0] = ascending ? 1 : 2;
						else if(checkedProperty == R.id.rb2) mode[0] = ascending ? 3 : 4;
						else if(checkedProperty == R.id.rb3) mode[0] = ascending ? 5 : 6;
					}
				});
				
				general_dialog = new GeneralDialog(
					ApplicationBackupExplorerActivity.this,
					getString(R.string.SORT_BY_STR_Backup),
					dialog_page,
					null,
					true,
					new GeneralDialogButtonData(getString(R.string.APPLY_STR), new DialogButtonCallback()
					{
						@Override
						public void onButtonAction()
						{
							// The lists are rebuilt only if the chosen code differs from the
							// current one, so Apply with no change does nothing.
							if(sort_mode != mode[0])
							{
								sort_mode = mode[0];
								loadListData();
							}
						}
					}),
					new GeneralDialogButtonData(getString(R.string.cancel_btn_text),null),
					null
				).create();
				general_dialog.show();
			}
		});
	}
	
	/**
	 * Returns false only when the named package cannot be looked up, for example because it is not
	 * installed. When the extra is missing, it returns true without setting any of these fields.
	 */
	private boolean initializeAppData()
	{
		if((packageName = getIntent().getStringExtra("package")) != null)
		{
			currentPackage = null;
			try
			{
				currentPackage = getPackageManager().getPackageInfo(packageName, 0);
				packageManager = getPackageManager();
				attributeResolver = new AttributeResolver(ApplicationBackupExplorerActivity.this);
				parser = new Gson();
				// Mode 2 sorts newest version first when the screen opens.
				sort_mode = 2;				// Descending by the first sort property
				return true;
			}
			catch(Exception e)
			{
				e.printStackTrace();
				return false;
			}
		}
		else return true;
	}
	
	/**
	 * Rebuilds all three adapters inside an AtomicWorker, then attaches the one for the current
	 * tab.
	 */
	private void loadListData()
	{
		new AtomicWorker(ApplicationBackupExplorerActivity.this, R.layout.atomic_worker_progress_layout, false, true).run(new AtomicWorker.AtomicWorkerInterface()
		{
			@Override
			public void doWork()
			{
				// View changes inside doWork go through runOnUiThread, so they reach the main
				// thread whichever thread the worker uses. The list and empty view are hidden
				// while the data is rebuilt.
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						View emptyView = backup_list.getEmptyView();
						if(emptyView != null && emptyView.getVisibility() == View.VISIBLE) emptyView.setVisibility(View.INVISIBLE);
						backup_list.setVisibility(View.INVISIBLE);
					}
				});
				// All three lists are loaded and sorted up front, so switching tabs needs no
				// further loading. Marks held by the old adapters are lost here.
				installerAdapter = new InstallerBackupAdapter(ApplicationBackupExplorerActivity.this, getInstallers(getApplicationContext(), packageName), null);
				extDataBundleAdapter = new DataBundleAdapter(ApplicationBackupExplorerActivity.this, getExtDataPacks(getApplicationContext(), packageName), null);
				fullDataBundleAdapter = new DataBundleAdapter(ApplicationBackupExplorerActivity.this, getFullDataPacks(getApplicationContext(), packageName), null);
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						backup_list.setVisibility(View.VISIBLE);
						applyListData();
					}
				});
			}
		});
	}
	
	/**
	 * Refreshes only the adapter of the visible tab.
	 */
	private void notifyListDataChanged()
	{
		switch(backup_type_tab.getSelectedTabPosition())
		{
			case 0:
			{
				installerAdapter.notifyDataSetChanged();
				break;
			}
			case 1:
			{
				extDataBundleAdapter.notifyDataSetChanged();
				break;
			}
			case 2:
			{
				fullDataBundleAdapter.notifyDataSetChanged();
				break;
			}
		}
	}
	
	/**
	 * The empty view is set again each time, so the indicator appears whenever the chosen adapter
	 * has no rows.
	 */
	private void applyListData()
	{
		backup_list.setEmptyView(empty_indicator_view);
		switch(backup_type_tab.getSelectedTabPosition())
		{
			case 0:
			{
				backup_list.setAdapter(installerAdapter);
				break;
			}
			case 1:
			{
				backup_list.setAdapter(extDataBundleAdapter);
				break;
			}
			case 2:
			{
				backup_list.setAdapter(fullDataBundleAdapter);
				break;
			}
		}
	}
	
	/**
	 * Gets this package's installer backups through BackupFilter and sorts them in place by
	 * sort_mode. Version order uses int subtraction: under default mode 2, versions 5 and 9
	 * compare as 9 − 5 > 0, so 9 comes first. Time modes use the file's lastModified.
	 */
	private List<SourceContainer> getInstallers(Context context, String packageName)
	{
		BackupFilter backupResultFilter = new BackupFilter(context, packageManager, parser);
		List<SourceContainer> result = backupResultFilter.getFilteredContainerList(RunTimeDataStorage.preferenceHandler, packageName, false);
		Collections.sort(result, new Comparator<SourceContainer>()
		{
			@Override
			public int compare(SourceContainer c1, SourceContainer c2)
			{
				switch(sort_mode)
				{
					case 1: return c1.getVersionCode() - c2.getVersionCode();
					case 3: return Long.compare(c1.getSrc().length(), c2.getSrc().length());
					case 4: return Long.compare(c2.getSrc().length(), c1.getSrc().length());
					case 5: return Long.compare(c1.getSrc().lastModified(), c2.getSrc().lastModified());
					case 6: return Long.compare(c2.getSrc().lastModified(), c1.getSrc().lastModified());
					default: return c2.getVersionCode() - c1.getVersionCode();
				}
			}
		});
		return result;
	}
	
	/**
	 * Same sort as getInstallers for external-data bundles, except that modes 5/6 use the bundle's
	 * recorded timestamp instead of the file time.
	 */
	private List<DataPackContainer> getExtDataPacks(Context context, String packageName)
	{
		BackupFilter backupResultFilter = new BackupFilter(context, packageManager, parser);
		List<DataPackContainer> result = backupResultFilter.getFilteredExtBundleList(RunTimeDataStorage.preferenceHandler, packageName, false);
		Collections.sort(result, new Comparator<DataPackContainer>()
		{
			@Override
			public int compare(DataPackContainer c1, DataPackContainer c2)
			{
				switch(sort_mode)
				{
					case 1: return c1.getVersionCode() - c2.getVersionCode();
					case 3: return Long.compare(c1.getSrc().length(), c2.getSrc().length());
					case 4: return Long.compare(c2.getSrc().length(), c1.getSrc().length());
					case 5: return Long.compare(c1.getTimeStamp(), c2.getTimeStamp());
					case 6: return Long.compare(c2.getTimeStamp(), c1.getTimeStamp());
					default: return c2.getVersionCode() - c1.getVersionCode();
				}
			}
		});
		return result;
	}
	
	/**
	 * Same sort as the external list, applied to full-data bundles from getFilteredBundleList.
	 */
	private List<DataPackContainer> getFullDataPacks(Context context, String packageName)
	{
		BackupFilter backupResultFilter = new BackupFilter(context, packageManager, parser);
		List<DataPackContainer> result = backupResultFilter.getFilteredBundleList(RunTimeDataStorage.preferenceHandler, packageName, false);
		Collections.sort(result, new Comparator<DataPackContainer>()
		{
			@Override
			public int compare(DataPackContainer c1, DataPackContainer c2)
			{
				switch(sort_mode)
				{
					case 1: return c1.getVersionCode() - c2.getVersionCode();
					case 3: return Long.compare(c1.getSrc().length(), c2.getSrc().length());
					case 4: return Long.compare(c2.getSrc().length(), c1.getSrc().length());
					case 5: return Long.compare(c1.getTimeStamp(), c2.getTimeStamp());
					case 6: return Long.compare(c2.getTimeStamp(), c1.getTimeStamp());
					default: return c2.getVersionCode() - c1.getVersionCode();
				}
			}
		});
		return result;
	}
	
	/**
	 * Root install path. It extracts the container's APK or split APKs into a cache folder named
	 * after this app's package, installs them with pm through the root shell, and then wipes the
	 * folder. It returns false, without wiping, when extraction fails or yields no files.
	 */
	private boolean installContainerInBg(SourceContainer container)
	{
		File extractionDir = new File(RunTimeDataStorage.getRunTimeAPKCacheDir(getApplicationContext()), getPackageName());
		boolean result = false;
		if(container.extractSource(ApplicationBackupExplorerActivity.this, extractionDir))
		{
			File[] apks = extractionDir.listFiles();
			if(apks != null && apks.length > 0)
			{
				// Sums the sizes of the files only; the pm install-create -S argument needs this
				// total.
				long totalSize = 0;
				for(int i = 0; i < apks.length; ++i)
				{
					if(apks[i].isFile()) totalSize += apks[i].length();
				}
				// Swap base to front
				for(int i = 0; i < apks.length; ++i)
				{
					// Moves base.apk to index 0. For example, [split_config.apk, base.apk] becomes
					// [base.apk, split_config.apk]. The single-APK branch installs apks[0].
					if(apks[i].getName().equals("base.apk") && i != 0)
					{
						File temp = apks[i];
						apks[i] = apks[0];
						apks[0] = temp;
						break;
					}
				}
				
				PackageInfo installedPackageInfo = null;
				try
				{
					installedPackageInfo = packageManager.getPackageInfo(container.getPackageName(), 0);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				// A downgrade is only possible after uninstalling. "pm uninstall -k" keeps the
				// app's data, so it can survive the version change.
				boolean requireUninstall = installedPackageInfo != null && container.getVersionCode() < installedPackageInfo.versionCode;
				InstallSessionProperties properties = new InstallSessionProperties(
					container.getAppName(),
					container.getPackageName(),
					container.getAppIcon() != null ? GraphicUtils.drawableToBitmap(container.getAppIcon()) : null,
					RunTimeDataStorage.preferenceHandler.getInt("install_loc_mode_id", 0, false),
					totalSize
				);
				// When no uninstall is required, the short circuit skips the shell call and treats
				// the step as done.
				boolean uninstallResult = !requireUninstall || Shell.SU.run(("pm uninstall -k " + quoteShellArgument(container.getPackageName()))).isSuccessful();
				if(uninstallResult)
				{
					if(container.getSrcType() == InstallerType.TYPE_APK)
					{
						// The --install-location option is added only from API level 23 (M) on;
						// the path is quoted for the shell.
						result = Shell.SU.run(
							("pm install "
							+ (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? ("--install-location " + properties.getInstallLocation() + " ") : "")
							+ quoteShellArgument(apks[0].getAbsolutePath()))
						).isSuccessful();
					}
					else if(container.getSrcType() == InstallerType.TYPE_SAPK)
					{
						// Split packages need a multi-step pm session: create it with the total
						// size, write every split into it, then commit it.
						CommandResult createSessionResult = Shell.SU.run(
							("pm install-create " +
							(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? ("--install-location " + properties.getInstallLocation() + " ") : "")
							+ "-S " + properties.getTotalSize())
						);
						if(createSessionResult.isSuccessful())
						{
							String stdout = createSessionResult.getStdout();
							int sessionId = -1;
							try
							{
								// pm prints the new session id in brackets, so a line like
								// "Success: created install session [1234]" yields 1234. If
								// parsing fails, sessionId stays -1 and nothing is written or
								// committed.
								sessionId = Integer.parseInt(stdout.substring(stdout.indexOf('[') + 1, stdout.indexOf(']')));
							}
							catch(Exception e)
							{
								e.printStackTrace();
							}
							if(sessionId >= 0)
							{
								boolean writeSuccessful = true;
								for(int i = 0; i < apks.length; ++i)
								{
									CommandResult apkInstallWriteResult = Shell.SU.run("pm install-write " + sessionId + " " + quoteShellArgument(apks[i].getName()) + " " + quoteShellArgument(apks[i].getAbsolutePath()));
									// The flag drops to false at the first failed write and stays
									// false. The loop still writes the remaining splits, and the
									// commit below still runs.
									if(writeSuccessful ? !apkInstallWriteResult.isSuccessful() : false) writeSuccessful = false;
								}
								CommandResult commitResult = Shell.SU.run("pm install-commit " + sessionId);
								result = writeSuccessful && commitResult.isSuccessful();
								// If the commit reports failure, an installed version equal to the
								// backup's still counts as success. A missing package leaves the
								// result false.
								if(!result)
								{
									try
									{
										result = getPackageManager().getPackageInfo(container.getPackageName(), 0).versionCode == container.getVersionCode();
									}
									catch(PackageManager.NameNotFoundException e)
									{
										e.printStackTrace();
									}
								}
							}
						}
					}
				}
				// The extraction folder is wiped whatever the outcome, once files were listed.
				FileUtils.wipeDirectory(extractionDir, true);
			}
		}
		return result;
	}
	
	/**
	 * Wraps the value in single quotes and turns each embedded quote into '\'' (close quote,
	 * escaped quote, reopen). For example, it's becomes 'it'\''s'.
	 */
	private static String quoteShellArgument(String value)
	{
		return "'" + value.replace("'", "'\\''") + "'";
	}
	
	/**
	 * From API level 26 (O), the app must be allowed to request installs. If it is not, a dialog
	 * opens this package's unknown-sources settings and the method returns false at once, without
	 * installing. It is called from worker threads, hence runOnUiThread.
	 */
	private boolean installContainerWithPermissionCheck(final SourceContainer container, RestoreInitializerCallback restoreInitializerCallback, boolean proceedWithoutPermission)
	{
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? !packageManager.canRequestPackageInstalls() : false)
		{
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					general_dialog = new GeneralDialog(
						ApplicationBackupExplorerActivity.this,
						getString(R.string.permissions_str),
						Html.fromHtml(String.format("%s<br><br><small>%s</small>", getString(R.string.allow_as_installation_source_prompt), getString(R.string.app_may_restart_after_this_operation))),
						null,
						false,
						new GeneralDialogButtonData(getString(R.string.next_STR), new DialogButtonCallback()
						{
							@Override
							public void onButtonAction()
							{
								startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).setData(Uri.parse(String.format("package:%s", getPackageName()))));
							}
						}),
						new GeneralDialogButtonData(getString(R.string.cancel_btn_text), null),
						null
					).create();
					general_dialog.show();
				}
			});
			return false;
		}
		else return installContainer(container, restoreInitializerCallback, proceedWithoutPermission);
	}
	
	/**
	 * Installs a container through a PackageInstaller session without root. A true return only
	 * means the commit was sent; success or failure arrives later in the session callback's
	 * onFinished. The callback then either starts restoreInitializerCallback on a new thread or
	 * reports the install result.
	 */
	private boolean installContainer(final SourceContainer container, final RestoreInitializerCallback restoreInitializerCallback, boolean proceedWithoutPermission)
	{
		// This path extracts into the general runtime cache, while the root path extracts into the
		// APK cache directory.
		File cacheDir = RunTimeDataStorage.getRunTimeCacheDir(getApplicationContext());
		String cacheSubDirName = getPackageName();
		final File extractionDir = new File(cacheDir, cacheSubDirName);
		boolean result = false;
		if(container.extractSource(ApplicationBackupExplorerActivity.this, extractionDir))
		{
			File[] apks = extractionDir.listFiles();
			if(apks != null && apks.length > 0)
			{
				long totalSize = 0;
				for(int i = 0; i < apks.length; ++i)
				{
					if(apks[i].isFile()) totalSize += apks[i].length();
				}
				
				// Swap base to front
				for(int i = 0; i < apks.length; ++i)
				{
					if(apks[i].getName().equals("base.apk") && i != 0)
					{
						File temp = apks[i];
						apks[i] = apks[0];
						apks[0] = temp;
						break;
					}
				}
				
				final PackageInstaller packageInstaller = packageManager.getPackageInstaller();
				final PackageInstaller.SessionCallback sessionCallback = new PackageInstaller.SessionCallback()
				{
					// Counts progress events; the dialog is shown only from the second update on,
					// once the session is actually moving.
					private int progressCount = 0;
					
					@Override
					public void onCreated(int sessionId) { }
					
					@Override
					public void onBadgingChanged(int sessionId) { }
					
					@Override
					public void onActiveChanged(int sessionId, boolean active) { }
					
					@Override
					public void onProgressChanged(int sessionId, float progress)
					{
						if(++progressCount > 1)
						{
							runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									progress_txt.setText(Html.fromHtml(String.format("%s <b>%s</b>", getString(R.string.installing_str), container.getAppName())));
									progress_dialog.show();
								}
							});
						}
					}
					
					@Override
					public void onFinished(int sessionId, boolean success)
					{
						// Clean-up runs first in onFinished. The extraction folder is wiped and
						// this callback unregistered, so later session events no longer reach it.
						FileUtils.wipeDirectory(extractionDir, true);
						packageInstaller.unregisterSessionCallback(this);
						if(success)
						{
							// The restore blocks on file work, so it gets its own thread instead
							// of running on the main-looper handler that delivers this callback.
							if(restoreInitializerCallback != null) new Thread(new Runnable()
							{
								@Override
								public void run()
								{
									restoreInitializerCallback.initializeRestore();
								}
							}).start();
							else runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									progress_dialog.dismiss();
									Toast.makeText(ApplicationBackupExplorerActivity.this, R.string.installation_succeeded_str, Toast.LENGTH_SHORT).show();
								}
							});
						}
						else if(restoreInitializerCallback != null) runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								progress_dialog.dismiss();
								Toast.makeText(ApplicationBackupExplorerActivity.this, R.string.restore_failed_str, Toast.LENGTH_SHORT).show();
							}
						});
						else runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								progress_dialog.dismiss();
								Toast.makeText(ApplicationBackupExplorerActivity.this, R.string.installation_failed_str, Toast.LENGTH_SHORT).show();
							}
						});
					}
				};
				// Callbacks are delivered on the main looper, so onFinished's clean-up runs on the
				// main thread.
				packageInstaller.registerSessionCallback(sessionCallback, new Handler(getMainLooper()));
				PackageInstaller.Session installSession = null;
				try
				{
					InstallSessionProperties properties = new InstallSessionProperties(
						container.getAppName(),
						container.getPackageName(),
						container.getAppIcon() != null ? GraphicUtils.drawableToBitmap(container.getAppIcon()) : null,
						RunTimeDataStorage.preferenceHandler.getInt("install_loc_mode_id", 0, false),
						totalSize
					);
					// Opens a session from the params and streams every file into it; the session
					// is committed only when all writes succeed, and abandoned otherwise. A -1
					// from createInstallSession goes straight to openSession, and any exception in
					// this chain lands in the catch below.
					if(runInstallWrite((installSession = packageInstaller.openSession(createInstallSession(packageInstaller ,createInstallParams(properties)))), apks)) result = commitSession(installSession);
					else installSession.abandon();
				}
				catch(Exception e)
				{
					e.printStackTrace();
					try
					{
						// On an exception, the callback is unregistered here, because onFinished
						// may never run for a session that was never committed.
						packageInstaller.unregisterSessionCallback(sessionCallback);
						if(installSession != null) installSession.abandon();
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Copies each file into the session under its own name, declaring its full length, and fsyncs
	 * each one. It stops at the first failure and returns false; both streams are closed in
	 * finally whether or not the copy succeeded.
	 */
	private boolean runInstallWrite(PackageInstaller.Session installSession, File[] files)
	{
		boolean result = true;
		for(int i = 0; i < files.length; ++i)
		{
			InputStream dataStream = null;
			OutputStream writeStream = null;
			try
			{
				dataStream = new BufferedInputStream(new FileInputStream(files[i]));
				writeStream = installSession.openWrite(files[i].getName(), 0, files[i].length());
				byte[] buffer = new byte[8192];
				int bytesRead;
				// read returns -1 only at the end of the stream; a zero-byte read just writes
				// nothing and loops.
				while((bytesRead = dataStream.read(buffer)) >= 0)
				{
					writeStream.write(buffer, 0, bytesRead);
				}
				installSession.fsync(writeStream);
			}
			catch(Exception e)
			{
				e.printStackTrace();
				result = false;
				break;
			}
			finally
			{
				if(writeStream != null) try
				{
					writeStream.close();
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				if(dataStream != null) try
				{
					dataStream.close();
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		return result;
	}
	
	/**
	 * Commits with a broadcast PendingIntent aimed at InstallCallbackReceiver. From API level 31
	 * (S), a mutability flag is required, and the installer fills status extras into this intent.
	 * Returning true means only that commit accepted the request.
	 */
	private boolean commitSession(PackageInstaller.Session installSession)
	{
		try
		{
			Intent callbackIntent = new Intent(ApplicationBackupExplorerActivity.this, InstallCallbackReceiver.class);
			callbackIntent.setAction(getPackageName() + ".activities.ApplicationBackupExplorerActivity.InstallCallbackReceiver.CALL");
			installSession.commit(PendingIntent.getBroadcast(ApplicationBackupExplorerActivity.this, 0, callbackIntent, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0)).getIntentSender());
			return true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Copies the install mode, label, package name, icon, install location and total size from the
	 * properties into the session parameters.
	 */
	private PackageInstaller.SessionParams createInstallParams(InstallSessionProperties properties)
	{
		PackageInstaller.SessionParams result = new PackageInstaller.SessionParams(properties.getInstallMode());
		result.setAppLabel(properties.getAppName());
		result.setAppPackageName(properties.getPackageName());
		result.setAppIcon(properties.getAppIcon());
		result.setInstallLocation(properties.getInstallLocation());
		result.setSize(properties.getTotalSize());
		return result;
	}
	
	/**
	 * Static and public so the system can create it to deliver the commit status broadcast without
	 * this activity instance. Only STATUS_PENDING_USER_ACTION is handled here; the final outcome
	 * is reported through the session callback.
	 */
	public static class InstallCallbackReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// A missing status reads as -999 and falls to the default branch, which does nothing.
			switch(intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -999))
			{
				case PackageInstaller.STATUS_PENDING_USER_ACTION:
				{
					Intent user_action_intent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
					if(user_action_intent != null) try
					{
						// The broadcast context is not an activity, so the confirmation screen
						// needs FLAG_ACTIVITY_NEW_TASK to start.
						context.startActivity(user_action_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
					else Toast.makeText(context, R.string.installation_failed_str, Toast.LENGTH_SHORT).show();
					break;
				}
				default: break;
			}
		}
	}
	
	/**
	 * Returns the new session id, or -1 if createSession throws.
	 */
	private int createInstallSession(PackageInstaller packageInstaller, PackageInstaller.SessionParams params)
	{
		try
		{
			return packageInstaller.createSession(params);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return -1;
		}
	}
	
	/**
	 * Entry point for all bundle actions, called on worker threads. It shows the progress dialog,
	 * and for encrypted bundles it first checks the stored code. Then requireInstaller leads to
	 * installAndRestore. Otherwise an installed app gets a data restore only when
	 * needsOnlyDataInject is set. A missing app with a data-only request shows an error; every
	 * other case just closes the dialog.
	 */
	private void performDecryptInstallAndRestore(final DataPackContainer container, boolean containerEncrypted, boolean appInstalled, boolean requireInstaller, boolean needsOnlyDataInject, boolean SUAvailable)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				progress_txt.setText(R.string.preparing_);
				progress_dialog.show();
			}
		});
		if(containerEncrypted)
		{
			EncryptionManager.Decryptor decryptor = null;
			try
			{
				// A decryptor is built only when the stored security code hash and both IV values
				// are present. Its key string is the decimal text of that stored string's
				// hashCode, combined with the bundle's IV.
				String securityCodeHash = RunTimeDataStorage.preferenceHandler.getString("security_code_hash_data", null, false);
				if(securityCodeHash != null && container.getIV() != null && container.getEncryptedIV() != null) decryptor = new EncryptionManager.Decryptor(Integer.toString(securityCodeHash.hashCode()), container.getIV());
			}
			catch(Exception e)
			{
				e.printStackTrace();
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						progress_dialog.dismiss();
						Toast.makeText(ApplicationBackupExplorerActivity.this, getString(R.string.something_wrong_retry), Toast.LENGTH_SHORT).show();
					}
				});
				return;
			}
			
			// A null decryptor here means some required value was missing, which ends in the
			// generic retry toast.
			if(decryptor != null)
			{
				// Decrypting the stored encrypted IV checks the key before any install or restore
				// starts. A null result stops the flow with the wrong-PIN error dialog.
				if(decryptor.getDecryptedDataFromData(container.getEncryptedIV(), false) != null)
				{
					if(requireInstaller) installAndRestore(container, decryptor, needsOnlyDataInject, SUAvailable);
					else if(appInstalled)
					{
						if(needsOnlyDataInject) restore(container, decryptor);
						else runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								progress_dialog.dismiss();
							}
						});
					}
					else
					{
						if(needsOnlyDataInject) runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								progress_dialog.dismiss();
								general_dialog = new GeneralDialog(
										ApplicationBackupExplorerActivity.this,
										getString(R.string.err_str),
										Html.fromHtml(String.format("<b>%s</b><br><br><small>%s</small>", getString(R.string.app_needs_installed_to_restore), getString(R.string.install_app_or_choose_valid_option))),
										null,
										true,
										new GeneralDialogButtonData(getString(R.string.close), null),
										null,
										null
								).create();
								general_dialog.show();
							}
						});
						else runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								progress_dialog.dismiss();
							}
						});
					}
				}
				else runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						progress_dialog.dismiss();
						general_dialog = new GeneralDialog(
								ApplicationBackupExplorerActivity.this,
								getString(R.string.err_str),
								Html.fromHtml(String.format("<b>%s</b><br><br><small>%s</small>", getString(R.string.could_not_decrypt_file_str), getString(R.string.decryption_pin_warning_str))),
								null,
								true,
								new GeneralDialogButtonData(getString(R.string.close), null),
								null,
								null
						).create();
						general_dialog.show();
					}
				});
			}
			else runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					progress_dialog.dismiss();
					Toast.makeText(ApplicationBackupExplorerActivity.this, getString(R.string.something_wrong_retry), Toast.LENGTH_SHORT).show();
				}
			});
		}
		else
		{
			// Unencrypted bundles follow the same decision table, with a null decryptor passed on.
			if(requireInstaller) installAndRestore(container, null, needsOnlyDataInject, SUAvailable);
			else if(appInstalled)
			{
				if(needsOnlyDataInject) restore(container, null);
				else runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						progress_dialog.dismiss();
					}
				});
			}
			else if(needsOnlyDataInject) runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					progress_dialog.dismiss();
					general_dialog = new GeneralDialog(
							ApplicationBackupExplorerActivity.this,
							getString(R.string.err_str),
							Html.fromHtml(String.format("<b>%s</b><br><br><small>%s</small>", getString(R.string.app_needs_installed_to_restore), getString(R.string.install_app_or_choose_valid_option))),
							null,
							true,
							new GeneralDialogButtonData(getString(R.string.close), null),
							null,
							null
					).create();
					general_dialog.show();
				}
			});
			else runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					progress_dialog.dismiss();
				}
			});
		}
	}
	
	/**
	 * Extracts the APK stored inside the bundle as "apk/apk_src.apk" into the APK cache, wraps it
	 * as a SourceContainer and installs it. With root, the data restore follows on this same
	 * thread. Without root, it is deferred to the PackageInstaller callback. Any failure to open,
	 * extract or parse ends with the restore-failed toast.
	 */
	private void installAndRestore(final DataPackContainer dataPackContainer, final EncryptionManager.Decryptor decryptor, final boolean needsOnlyDataInject, boolean SUAvailable)
	{
		AndroidZip zip = null;
		try
		{
			zip = new AndroidZip(ApplicationBackupExplorerActivity.this, dataPackContainer.getSrc(), 131072);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		if(zip != null)
		{
			File apkDest = new File(
				RunTimeDataStorage.getRunTimeAPKCacheDir(getApplicationContext()),
				"apk_src.apk"
			);
			if(StreamUtils.extractEntry(ApplicationBackupExplorerActivity.this, zip, "apk" + File.separator + "apk_src.apk", apkDest, false))
			{
				SourceContainer apkContainer = null;
				try
				{
					apkContainer = new SourceContainer(
						getApplicationContext(),
						packageManager,
						parser,
						new AndroidFile(ApplicationBackupExplorerActivity.this, apkDest, "rw")
					);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				if(apkContainer != null)
				{
					if(SUAvailable)
					{
						final String app_name = apkContainer.getAppName();
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								progress_txt.setText(app_name != null ? (getString(R.string.installing_str) + " " + app_name) : getString(R.string.installing_dot_str));
								progress_dialog.show();
							}
						});
						// The blocking root install; the restore runs only when it succeeded and
						// data was requested.
						final boolean install_res = installContainerInBg(apkContainer);
						if(install_res)
						{
							if(needsOnlyDataInject) restore(dataPackContainer, decryptor);
							else runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									progress_dialog.dismiss();
									Toast.makeText(ApplicationBackupExplorerActivity.this, R.string.installation_succeeded_str, Toast.LENGTH_SHORT).show();
								}
							});
						}
						else runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								progress_dialog.dismiss();
								Toast.makeText(ApplicationBackupExplorerActivity.this, R.string.restore_failed_str, Toast.LENGTH_SHORT).show();
							}
						});
					}
					else
					{
						// Without root, the progress dialog is closed here, because the system
						// installer UI may take over; installContainer's callback shows it again
						// on progress.
						final SourceContainer finalApkContainer = apkContainer;
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								progress_dialog.dismiss();
								Toast.makeText(ApplicationBackupExplorerActivity.this, R.string.preparing_, Toast.LENGTH_SHORT).show();
							}
						});
						// The restore callback is passed only when data must follow the install,
						// so an install-only request ends with the install-success toast. A false
						// return covers the permission prompt as well as setup failures.
						if(!installContainerWithPermissionCheck(finalApkContainer, needsOnlyDataInject ? new RestoreInitializerCallback()
						{
							@Override
							public void initializeRestore()
							{
								restore(dataPackContainer, decryptor);
							}
						} : null, false)) runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								Toast.makeText(ApplicationBackupExplorerActivity.this, R.string.restore_failed_str, Toast.LENGTH_SHORT).show();
							}
						});
					}
				}
				else runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						progress_dialog.dismiss();
						Toast.makeText(ApplicationBackupExplorerActivity.this, R.string.restore_failed_str , Toast.LENGTH_SHORT).show();
					}
				});
			}
			else runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					progress_dialog.dismiss();
					Toast.makeText(ApplicationBackupExplorerActivity.this, getString(R.string.restore_failed_str), Toast.LENGTH_SHORT).show();
				}
			});
		}
		else runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				progress_dialog.dismiss();
				Toast.makeText(ApplicationBackupExplorerActivity.this, getString(R.string.restore_failed_str), Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	/**
	 * Shows the restoring message, runs the blocking data restore, then reports the result.
	 * Whether the bundle is external-only comes from its DataPackType.
	 */
	private void restore(final DataPackContainer dataPackContainer, EncryptionManager.Decryptor decryptor)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				progress_txt.setText(Html.fromHtml(String.format("%s <b>%s</b>", getString(R.string.restoring_str), dataPackContainer.getName())));
				progress_dialog.show();
			}
		});
		final boolean restore_res = restoreDataInBg(dataPackContainer.getPackageName(), dataPackContainer, decryptor, dataPackContainer.getDataPackType() == DataPackType.TYPE_EXTERNAL_DATA);
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				progress_dialog.dismiss();
				Toast.makeText(ApplicationBackupExplorerActivity.this, getString(restore_res ? R.string.restore_complete_str : R.string.restore_failed_str), Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	/**
	 * Restores a bundle into the installed target package through BackupUtils.restoreBundle. It
	 * returns true without doing anything when the target is this app itself. Any exception,
	 * including a target that is not installed, yields false.
	 */
	private boolean restoreDataInBg(String packageName, DataPackContainer dataPackContainer, EncryptionManager.Decryptor decryptor, boolean isExternalDataBundle)
	{
		boolean restoreSuccess = false;
		try
		{
			if(!packageName.equals(getPackageName()))
			{
				// The target's package info is fetched with permissions and metadata for
				// restoreBundle.
				PackageInfo clonePackage = packageManager.getPackageInfo(packageName, (PackageManager.GET_PERMISSIONS | PackageManager.GET_META_DATA));
				// External bundles pass three fixed leading flags and then the user's external
				// cache, OBB and media preferences, which default to true. The last argument is
				// true only from API level 30 (R).
				if(isExternalDataBundle) restoreSuccess = BackupUtils.restoreBundle(
					getApplicationContext(),
					clonePackage,
					dataPackContainer,
					RunTimeDataStorage.getRunTimeExtBundleCacheDir(getApplicationContext()),
					RunTimeDataStorage.preferenceHandler,
					decryptor,
					false,
					false,
					true,
					RunTimeDataStorage.preferenceHandler.getBoolean("ext_data_restore_ext_cache_flag", true, false),
					RunTimeDataStorage.preferenceHandler.getBoolean("ext_data_restore_obb_flag", true, false),
					RunTimeDataStorage.preferenceHandler.getBoolean("ext_data_restore_media_flag", true, false),
					false,
					false,
					RunTimeDataStorage.preferenceHandler.getBoolean("app_suspension_flag", false, false),
					(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
				);
				else restoreSuccess = BackupUtils.restoreBundle(
					getApplicationContext(),
					clonePackage,
					dataPackContainer,
					RunTimeDataStorage.getRunTimeFullBundleCacheDir(getApplicationContext()),
					RunTimeDataStorage.preferenceHandler,
					decryptor,
					true,
					RunTimeDataStorage.preferenceHandler.getBoolean("full_data_restore_int_cache_flag", true, false),
					RunTimeDataStorage.preferenceHandler.getBoolean("full_data_restore_ext_data_flag", true, false),
					RunTimeDataStorage.preferenceHandler.getBoolean("full_data_restore_ext_cache_flag", true, false),
					RunTimeDataStorage.preferenceHandler.getBoolean("full_data_restore_obb_flag", true, false),
					RunTimeDataStorage.preferenceHandler.getBoolean("full_data_restore_media_flag", true, false),
					RunTimeDataStorage.preferenceHandler.getBoolean("restore_app_ssaids_flag", false, false),
					true,
					RunTimeDataStorage.preferenceHandler.getBoolean("app_suspension_flag", false, false),
					true
				);
			}
			else restoreSuccess = true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return restoreSuccess;
	}
	
	/**
	 * When a target client package is given, it must be installed, or the errorText toast appears.
	 * A null target skips that requirement and opens a general chooser with the given title.
	 */
	private void sendSingleBackupFile(Uri fileUri, String targetClientPackage, String dataType, String chooserTitle, String errorText)
	{
		PackageInfo packageInfo = null;
		try
		{
			packageInfo = packageManager.getPackageInfo(targetClientPackage, 0);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		if(targetClientPackage == null || packageInfo != null)
		{
			List<Uri> fileList = Collections.singletonList(fileUri);
			requestToSend(new ArrayList<>(fileList), targetClientPackage, dataType, chooserTitle, errorText);
		}
		else Toast.makeText(ApplicationBackupExplorerActivity.this, errorText, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Always uses ACTION_SEND_MULTIPLE with read-permission granted on the URIs, even for one
	 * file. setPackage limits the chooser to the target client when one is given; a failing launch
	 * shows errorText.
	 */
	private void requestToSend(ArrayList<Uri> fileList, String targetClientPackage, String dataType, String chooserTitle, String errorText)
	{
		try
		{
			Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION).putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileList).setPackage(targetClientPackage).setType(dataType);
			startActivity(Intent.createChooser(shareIntent, chooserTitle));
		}
		catch(Exception e)
		{
			e.printStackTrace();
			Toast.makeText(ApplicationBackupExplorerActivity.this, errorText, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Fills the header with the installed package's icon, label and package name; it needs
	 * currentPackage from initializeAppData.
	 */
	private void loadTitleBar()
	{
		app_icon.setImageDrawable(currentPackage.applicationInfo.loadIcon(packageManager));
		app_title.setText(currentPackage.applicationInfo.loadLabel(packageManager).toString());
		app_package.setText(currentPackage.packageName);
	}
	
	/**
	 * Selection action mode. Its custom view holds a select-all checkbox and a count title, and
	 * its menu shares or deletes the marked items. Destroying the mode clears every mark and
	 * resets the activity's field.
	 */
	private class MultiSelectActionMode implements ActionMode.Callback
	{
		private CheckBox selection_status_box;
		private TextView title_txt_view;
		private ActionMode main_mode;
		/**
		 * Set while the checkbox is changed in code, so that change is not taken as a user
		 * select-all toggle.
		 */
		private boolean updatingSelectionState;
		
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu)
		{
			main_mode = mode;
			@SuppressLint("InflateParams") View cabView = getLayoutInflater().inflate(R.layout.selection_layout, null, false);
			selection_status_box = cabView.findViewById(R.id.selection_status_box);
			title_txt_view = cabView.findViewById(R.id.title_txt_view);
			selection_status_box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					if(!updatingSelectionState) updateActionModeUi(true, isChecked);
				}
			});
			mode.setCustomView(cabView);
			// The title and checkbox are filled immediately for the marks that already exist.
			updateActionModeUi(false, false);
			mode.getMenuInflater().inflate(R.menu.installer_and_data_package_multi_select_menu, menu);
			// This menu is shared with other screens; this item is hidden here.
			menu.findItem(R.id.bmsmi7).setVisible(false);
			return true;
		}
		
		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu)
		{
			return true;
		}
		
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item)
		{
			int id = item.getItemId();
			// Each share option gathers marked file URIs from all three adapters, not only the
			// visible tab.
			if(id == R.id.bmsmi1) sendMultipleBackupFiles(getSelectedBackupFileUris(), null, "*/*", getString(R.string.Share_Using), getString(R.string.no_sharable_medium_available));
			else if(id == R.id.bmsmi2sm2) sendMultipleBackupFiles(getSelectedBackupFileUris(), "com.google.android.apps.docs", "*/*", null, String.format(getString(R.string._app_not_installed), getString(R.string.cloud_gdrive)));
			else if(id == R.id.bmsmi2sm3) sendMultipleBackupFiles(getSelectedBackupFileUris(), "com.dropbox.android", "*/*", null, String.format(getString(R.string._app_not_installed), getString(R.string.cloud_dropbox)));
			else if(id == R.id.bmsmi2sm4) sendMultipleBackupFiles(getSelectedBackupFileUris(), "com.microsoft.skydrive", "*/*", null, String.format(getString(R.string._app_not_installed), getString(R.string.cloud_onedrive)));
			else if(id == R.id.bmsmi2sm5) sendMultipleBackupFiles(getSelectedBackupFileUris(), "mega.privacy.android.app", "*/*", null, String.format(getString(R.string._app_not_installed), getString(R.string.cloud_mega)));
			else if(id == R.id.bmsmi2sm6) sendMultipleBackupFiles(getSelectedBackupFileUris(), "ru.yandex.disk", "*/*", null, String.format(getString(R.string._app_not_installed), getString(R.string.cloud_yandex)));
			else if(id == R.id.bmsmi2sm7) sendMultipleBackupFiles(getSelectedBackupFileUris(), null, "*/*", getString(R.string.select_a_cloud_service), getString(R.string.cloud_services_unavailable));
			else if(id == R.id.bmsmi3)
			{
				// Marks from every tab are gathered, so items marked before a tab switch are
				// deleted as well.
				final List<Object> selected_list = new ArrayList<>();
				for(int i = 0; i < installerAdapter.getCount(); ++i)
				{
					if(installerAdapter.marked.get(i)) selected_list.add(installerAdapter.getItem(i));
				}
				for(int i = 0; i < extDataBundleAdapter.getCount(); ++i)
				{
					if(extDataBundleAdapter.marked.get(i)) selected_list.add(extDataBundleAdapter.getItem(i));
				}
				for(int i = 0; i < fullDataBundleAdapter.getCount(); ++i)
				{
					if(fullDataBundleAdapter.marked.get(i)) selected_list.add(fullDataBundleAdapter.getItem(i));
				}
				
				if(selected_list.size() == 0)	Toast.makeText(ApplicationBackupExplorerActivity.this, getString(R.string.no_items_selected_str), Toast.LENGTH_SHORT).show();
				else
				{
					general_dialog = new GeneralDialog(
						ApplicationBackupExplorerActivity.this,
						getString(R.string.warning_str),
						getString(R.string.sure_to_continue_prompt),
						null,
						true,
						new GeneralDialogButtonData(getString(R.string.yes_str), new DialogButtonCallback()
						{
							@Override
							public void onButtonAction()
							{
								// Ending the mode clears the marks, but selected_list already
								// holds the objects, so the set to delete does not change.
								main_mode.finish();
								new BatchWorker(ApplicationBackupExplorerActivity.this, selected_list, getString(R.string.deleting_), getString(R.string.initializing_str), getString(R.string.finalizing_), true, true, new BatchWorker.BatchWorkerInterface()
								{
									@Override
									public void onPreWork(List<?> selectedObjectList){ }
									
									@Override
									public BatchWorkerUnitResult onTaskRepeat(final List<?> selectedObjectList, int i)
									{
										// Each item is deleted by type. Database and adapter rows
										// are removed only after its file is deleted, and adapter
										// changes go to the main thread.
										if(selectedObjectList.get(i) instanceof SourceContainer)
										{
											final SourceContainer current = (SourceContainer) selectedObjectList.get(i);
											if(current.getSrc().delete())
											{
												RunTimeDataStorage.installer_backup_database.removeDatabaseEntry(current.getPackageName(), current.getVersionCode());
												runOnUiThread(new Runnable()
												{
													@Override
													public void run()
													{
														installerAdapter.remove(current);
													}
												});
											}
										}
										else if(selectedObjectList.get(i) instanceof DataPackContainer)
										{
											final DataPackContainer current = (DataPackContainer) selectedObjectList.get(i);
											// The data pack type chooses which database loses the
											// entry, keyed as in the single-item delete.
											if(current.getSrc().delete()) switch(current.getDataPackType())
											{
												case TYPE_EXTERNAL_DATA:
												{
													RunTimeDataStorage.ext_data_backup_database.removeDatabaseEntry(current.getPackageName(), current.containsInstaller() ? current.getVersionCode() : 0);
													runOnUiThread(new Runnable()
													{
														@Override
														public void run()
														{
															extDataBundleAdapter.remove(current);
														}
													});
													break;
												}
												case TYPE_FULL_DATA:
												{
													RunTimeDataStorage.full_data_backup_database.removeDatabaseEntry(current.getPackageName(), current.containsInstaller() ? current.getVersionCode() : 0);
													runOnUiThread(new Runnable()
													{
														@Override
														public void run()
														{
															fullDataBundleAdapter.remove(current);
														}
													});
													break;
												}
											}
										}
										// No per-item result is collected, and onPostWork ignores
										// the list.
										return null;
									}
									
									@Override
									public void onPostWork(List<BatchWorkerUnitResult> resultList){ }
									
									@Override
									public String getCurrentInfoMessage(List<?> selectedObjectList, int i)
									{
										if(selectedObjectList.get(i) instanceof SourceContainer) return ((SourceContainer) selectedObjectList.get(i)).getSrc().getName();
										else if(selectedObjectList.get(i) instanceof DataPackContainer) return ((DataPackContainer) selectedObjectList.get(i)).getSrc().getName();
										else return ((CallLogBackupPackContainer) selectedObjectList.get(i)).getSrc().getName();
									}
									
									@Override
									public String getCurrentProgressMessage(List<?> selectedObjectList, int i, int maxJobs)
									{
										// Progress text is i + 1 over maxJobs + 1; for example, i
										// = 0 and maxJobs = 4 show "1/5".
										return String.format(Locale.getDefault(), "%d/%d", (i + 1), (maxJobs + 1));
									}
								}).start();
								
							}
						}),
						new GeneralDialogButtonData(getString(R.string.cancel_btn_text),null),
						null
					).create();
					general_dialog.show();
				}
			}
			return true;
		}
		
		/**
		 * Clears marks in all three adapters and nulls the field, so taps open menus again and
		 * refresh works.
		 */
		@Override
		public void onDestroyActionMode(ActionMode mode)
		{
			toggleAPKSelections(false);
			toggleExtBundleSelections(false);
			toggleBundleSelections(false);
			multiSelectActionMode = null;
		}
		
		private void finish()
		{
			main_mode.finish();
		}
		
		/**
		 * Updates the visible tab only. A user checkbox toggle (impactFromCheckBox) first marks or
		 * unmarks every row. Then the title shows the count, for example "3 items" or "1 item",
		 * and the checkbox shows checked only when a non-empty list is fully marked.
		 */
		public void updateActionModeUi(boolean impactFromCheckBox, boolean checkFlag)
		{
			switch(backup_type_tab.getSelectedTabPosition())
			{
				case 0:
				{
					if(impactFromCheckBox) toggleAPKSelections(checkFlag);
					setTitle(String.format(
							Locale.getDefault(),
							"%d %s",
							installerAdapter.marked.size(),
							(installerAdapter.marked.size() > 1 ? getString(R.string.items_STR) : getString(R.string.item_STR))
					));
					changeSelectionState(installerAdapter.marked.size() != 0 && installerAdapter.marked.size() == installerAdapter.getCount());
					break;
				}
				case 1:
				{
					if(impactFromCheckBox) toggleExtBundleSelections(checkFlag);
					setTitle(String.format(
						Locale.getDefault(),
						"%d %s",
						extDataBundleAdapter.marked.size(),
						(extDataBundleAdapter.marked.size() > 1 ? getString(R.string.items_STR) : getString(R.string.item_STR))
					));
					changeSelectionState(extDataBundleAdapter.marked.size() != 0 && extDataBundleAdapter.marked.size() == extDataBundleAdapter.getCount());
					break;
				}
				case 2:
				{
					if(impactFromCheckBox) toggleBundleSelections(checkFlag);
					setTitle(String.format(
						Locale.getDefault(),
						"%d %s",
						fullDataBundleAdapter.marked.size(),
						(fullDataBundleAdapter.marked.size() > 1 ? getString(R.string.items_STR) : getString(R.string.item_STR))
					));
					changeSelectionState(fullDataBundleAdapter.marked.size() != 0 && fullDataBundleAdapter.marked.size() == fullDataBundleAdapter.getCount());
					break;
				}
			}
		}
		
		private void setTitle(String title)
		{
			title_txt_view.setText(title);
		}
		
		/**
		 * The guard flag wraps the programmatic setChecked, so the checkbox listener ignores it.
		 */
		private void changeSelectionState(boolean isAllSelected)
		{
			updatingSelectionState = true;
			selection_status_box.setChecked(isAllSelected);
			updatingSelectionState = false;
		}
		
		/**
		 * Select-all marks every position from 0 to getCount() − 1; deselect clears the whole
		 * sparse array.
		 */
		private void toggleAPKSelections(boolean selectAll)
		{
			if(selectAll) for(int i = 0; i < installerAdapter.getCount(); ++i)
			{
				installerAdapter.marked.put(i, true);
			}
			else installerAdapter.marked.clear();
			installerAdapter.notifyDataSetChanged();
		}
		
		private void toggleBundleSelections(boolean selectAll)
		{
			if(selectAll) for(int i = 0; i < fullDataBundleAdapter.getCount(); ++i)
			{
				fullDataBundleAdapter.marked.put(i, true);
			}
			else fullDataBundleAdapter.marked.clear();
			fullDataBundleAdapter.notifyDataSetChanged();
		}
		
		private void toggleExtBundleSelections(boolean selectAll)
		{
			if(selectAll) for(int i = 0; i < extDataBundleAdapter.getCount(); ++i)
			{
				extDataBundleAdapter.marked.put(i, true);
			}
			else extDataBundleAdapter.marked.clear();
			extDataBundleAdapter.notifyDataSetChanged();
		}
		
		/**
		 * Collects URIs of marked rows in installer, external and full order; the list is empty
		 * when nothing is marked.
		 */
		private ArrayList<Uri> getSelectedBackupFileUris()
		{
			ArrayList<Uri> result = new ArrayList<>(0);
			for(int i = 0; i < installerAdapter.getCount(); ++i)
			{
				if(installerAdapter.marked.get(i)) result.add(installerAdapter.getItem(i).getSrc().getUri());
			}
			for(int i = 0; i < extDataBundleAdapter.getCount(); ++i)
			{
				if(extDataBundleAdapter.marked.get(i)) result.add(extDataBundleAdapter.getItem(i).getSrc().getUri());
			}
			for(int i = 0; i < fullDataBundleAdapter.getCount(); ++i)
			{
				if(fullDataBundleAdapter.marked.get(i)) result.add(fullDataBundleAdapter.getItem(i).getSrc().getUri());
			}
			return result;
		}
		
		/**
		 * Nothing is sent with an empty selection. When a client is given, it must be installed,
		 * as in sendSingleBackupFile. The action mode is closed before the share intent starts,
		 * which clears the marks.
		 */
		private void sendMultipleBackupFiles(ArrayList<Uri> selectedBackupFileUris, String targetClientPackage, String dataType, String chooserTitle, String errorText)
		{
			if(selectedBackupFileUris.size() > 0)
			{
				PackageInfo packageInfo = null;
				try
				{
					packageInfo = packageManager.getPackageInfo(targetClientPackage, 0);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				if(targetClientPackage == null || packageInfo != null)
				{
					finish();
					requestToSend(selectedBackupFileUris, targetClientPackage, dataType, chooserTitle, errorText);
				}
				else Toast.makeText(ApplicationBackupExplorerActivity.this, errorText, Toast.LENGTH_SHORT).show();
			}
			else Toast.makeText(ApplicationBackupExplorerActivity.this, R.string.no_items_selected_str, Toast.LENGTH_SHORT).show();
		}
	}
}
