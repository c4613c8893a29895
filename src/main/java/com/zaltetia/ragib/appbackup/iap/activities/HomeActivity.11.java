package com.zaltetia.ragib.appbackup.iap.activities;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.drawerlayout.widget.DrawerLayout;
import com.google.android.material.navigation.NavigationView;
import com.zaltetia.ragib.appbackup.iap.R;
import com.zaltetia.ragib.appbackup.iap.biller.BillingManager;
import com.zaltetia.ragib.appbackup.iap.concurrent.AtomicWorker;
import com.zaltetia.ragib.appbackup.iap.dialogs.GeneralDialog;
import com.zaltetia.ragib.appbackup.iap.dialogs.GeneralDialogButtonData;
import com.zaltetia.ragib.appbackup.iap.interfaces.DialogButtonCallback;
import com.zaltetia.ragib.appbackup.iap.menus.BottomSheetMenu;
import com.zaltetia.ragib.appbackup.iap.menus.BottomSheetMenuListener;
import com.zaltetia.ragib.appbackup.iap.models.ColorModel;
import com.zaltetia.ragib.appbackup.iap.models.GlobalAppData;
import com.zaltetia.ragib.appbackup.iap.models.InstalledPackageInfo;
import com.zaltetia.ragib.appbackup.iap.runtime.RunTimeDataStorage;
import com.zaltetia.ragib.appbackup.iap.shell.Shell;
import com.zaltetia.ragib.appbackup.iap.utils._dynamic.AttributeResolver;
import com.zaltetia.ragib.appbackup.iap.utils._static.FileUtils;
import com.zaltetia.ragib.appbackup.iap.utils._static.ShellUtils;
import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * Home screen. setupNavBar wires the navigation drawer: its header sections, its menu items and
 * the status bar tint that follows the drawer slide. Contacts, messages and call log pass true to
 * BillingManager.checkLicence; the other gated items pass false.
 */
public class HomeActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

	// region Variable Declaration
	private GlobalAppData appData;

	private AttributeResolver attributeResolver;

	private BottomSheetMenu bottomSheetMenu;

	private PackageManager packageManager;

	/**
	 * Holds the most recently built dialog. Each dialog-showing item overwrites it.
	 */
	private AlertDialog general_dialog;

	private DrawerLayout home_drawer;

	private NavigationView home_nav_view;

	private LinearLayout
			settings_node,
			main_section_system_settings,
			main_section_contacts,
			main_section_messages,
			main_section_call_log;
	// endregion

	// region Initialize Session
	private void setupNavBar() {
		// Needs the layout with these ids already set as the content view. packageManager and
		// appData are read only from click handlers, so they must be set before the first click.
		home_drawer = findViewById(R.id.home_drawer);

		home_nav_view = findViewById(R.id.home_nav_view);

		// All header controls are looked up in header view 0, so the navigation view needs at
		// least one inflated header.
		settings_node = home_nav_view.getHeaderView(0).findViewById(R.id.settings_node);

		main_section_system_settings = home_nav_view.getHeaderView(0).findViewById(R.id.main_section_system_settings);

		main_section_contacts = home_nav_view.getHeaderView(0).findViewById(R.id.main_section_contacts);

		main_section_messages = home_nav_view.getHeaderView(0).findViewById(R.id.main_section_messages);

		main_section_call_log = home_nav_view.getHeaderView(0).findViewById(R.id.main_section_call_log);

		home_drawer.addDrawerListener(new DrawerLayout.DrawerListener() {
			// window and originalColor are captured once, when this listener is built inside
			// setupNavBar. attributeResolver must therefore be set before setupNavBar runs, and a
			// theme colour change after that is not picked up here.
			private final Window window = getWindow();

			private final int originalColor = attributeResolver.getColor(R.attr.primary_color_ref);

			private final ColorModel statusBarColorModel = new ColorModel(originalColor);

			// fade the status bar color out while the drawer slides open
			@Override
			public void onDrawerSlide(View v, float s) {
				if (window != null) {
					// s goes from 0 (closed) to 1 (open), and alpha is 255 minus s scaled to 255.
					// For example, s = 0.5 gives (int) 127.5 = 127, so alpha is 128. At s = 1
					// alpha is 0.
					window.setStatusBarColor(Color.argb(255 - (int) (s * 255.0F), statusBarColorModel.getRed(), statusBarColorModel.getGreen(), statusBarColorModel.getBlue()));
				}
			}

			@Override
			public void onDrawerOpened(View v) {
				final Window window = getWindow();
				if (window != null) {
					// Colour 0 is fully transparent, which matches the zero alpha at the end of
					// the slide.
					window.setStatusBarColor(0);
				}
			}

			@Override
			public void onDrawerClosed(View v) {
				if (window != null) {
					// Puts back the opaque theme colour, because the slide leaves the bar at
					// whatever alpha the last offset produced.
					window.setStatusBarColor(originalColor);
				}
			}

			@Override
			public void onDrawerStateChanged(int ds) { /* implementation not needed */ }
		});

		main_section_system_settings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The next screen opens only after the drawer has fully closed. This listener is
				// added for this one click and does its work in onDrawerClosed. Every drawer item
				// below follows the same pattern.
				DrawerLayout.DrawerListener drawerListener = new DrawerLayout.DrawerListener() {
					@Override
					public void onDrawerSlide(View v, float s) { /* implementation not needed */ }
					@Override
					public void onDrawerOpened(View v) { /* implementation not needed */ }
					@Override
					public void onDrawerClosed(View v) {
						// The listener removes itself first so it runs only once. Without this,
						// each click would leave a listener attached, and every later close of the
						// drawer would start this screen again.
						home_drawer.removeDrawerListener(this);
						if(BillingManager.checkLicence(HomeActivity.this, false))
							startActivity(new Intent(HomeActivity.this, SystemSettingsOperationsActivity.class));
					}
					@Override
					public void onDrawerStateChanged(int ds) { /* implementation not needed */ }
				};
				home_drawer.addDrawerListener(drawerListener);
				home_drawer.closeDrawer(Gravity.START);
			}
		});

		main_section_contacts.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DrawerLayout.DrawerListener drawerListener = new DrawerLayout.DrawerListener() {

					@Override
					public void onDrawerSlide(View v, float s) { /* implementation not needed */ }
					@Override
					public void onDrawerOpened(View v) { /* implementation not needed */ }

					@Override
					public void onDrawerClosed(View v) {
						home_drawer.removeDrawerListener(this);
						if(BillingManager.checkLicence(HomeActivity.this, true))
							startActivity(new Intent(HomeActivity.this, ContactsOperationActivity.class));
					}

					@Override
					public void onDrawerStateChanged(int ds) { /* implementation not needed */ }
				};
				home_drawer.addDrawerListener(drawerListener);
				home_drawer.closeDrawer(Gravity.START);
			}
		});

		main_section_messages.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DrawerLayout.DrawerListener drawerListener = new DrawerLayout.DrawerListener() {

					@Override
					public void onDrawerSlide(View v, float s) { /* implementation not needed */ }
					@Override
					public void onDrawerOpened(View v) { /* implementation not needed */ }

					@Override
					public void onDrawerClosed(View v) {
						home_drawer.removeDrawerListener(this);
						if(BillingManager.checkLicence(HomeActivity.this, true))
							startActivity(new Intent(HomeActivity.this, MessageOperationsActivity.class));
					}

					@Override
					public void onDrawerStateChanged(int ds) { /* implementation not needed */ }
				};
				home_drawer.addDrawerListener(drawerListener);
				home_drawer.closeDrawer(Gravity.START);
			}
		});

		main_section_call_log.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DrawerLayout.DrawerListener drawerListener = new DrawerLayout.DrawerListener() {

					@Override
					public void onDrawerSlide(View v, float s) { /* implementation not needed */ }
					@Override
					public void onDrawerOpened(View v) { /* implementation not needed */ }

					@Override
					public void onDrawerClosed(View v) {
						home_drawer.removeDrawerListener(this);
						if(BillingManager.checkLicence(HomeActivity.this, true))
							startActivity(new Intent(HomeActivity.this, CallLogOperationsActivity.class));
					}

					@Override
					public void onDrawerStateChanged(int ds) { /* implementation not needed */ }
				};
				home_drawer.addDrawerListener(drawerListener);
				home_drawer.closeDrawer(Gravity.START);
			}
		});

		Menu menu = home_nav_view.getMenu();

		menu.findItem(R.id.nav_menu_import).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				DrawerLayout.DrawerListener drawerListener = new DrawerLayout.DrawerListener() {

					@Override
					public void onDrawerSlide(View v, float s) { /* implementation not needed */ }

					@Override
					public void onDrawerOpened(View v) { /* implementation not needed */ }

					@Override
					public void onDrawerClosed(View v) {
						home_drawer.removeDrawerListener(this);
						// Request code 102 marks the importer result in onActivityResult. Unlike
						// most items, this one has no licence check.
						startActivityForResult(new Intent(HomeActivity.this, BackupImporterActivity.class), 102);
					}

					@Override
					public void onDrawerStateChanged(int ds) { /* implementation not needed */ }
				};
				home_drawer.addDrawerListener(drawerListener);
				home_drawer.closeDrawer(Gravity.START);
				// Returning true marks the click as handled.
				return true;
			}
		});

		menu.findItem(R.id.nav_menu_app_cache_cleaner).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				DrawerLayout.DrawerListener drawerListener = new DrawerLayout.DrawerListener() {

					@Override
					public void onDrawerSlide(View v, float s) { /* implementation not needed */ }
					@Override
					public void onDrawerOpened(View v) { /* implementation not needed */ }

					@Override
					public void onDrawerClosed(View v) {
						home_drawer.removeDrawerListener(this);
						if(BillingManager.checkLicence(HomeActivity.this, false))
							startActivity(new Intent(HomeActivity.this, CacheWiperActivity.class));
					}

					@Override
					public void onDrawerStateChanged(int ds) { /* implementation not needed */ }
				};
				home_drawer.addDrawerListener(drawerListener);
				home_drawer.closeDrawer(Gravity.START);
				return true;
			}
		});

		menu.findItem(R.id.nav_menu_sys_cache_cleaner).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				DrawerLayout.DrawerListener drawerListener = new DrawerLayout.DrawerListener() {

					@Override
					public void onDrawerSlide(View v, float s) { /* implementation not needed */ }
					@Override
					public void onDrawerOpened(View v) { /* implementation not needed */ }

					@Override
					public void onDrawerClosed(View v) {
						home_drawer.removeDrawerListener(this);
						if(BillingManager.checkLicence(HomeActivity.this, false))
							startActivity(new Intent(HomeActivity.this, SystemCacheWiperActivity.class));
					}

					@Override
					public void onDrawerStateChanged(int ds) { /* implementation not needed */ }
				};
				home_drawer.addDrawerListener(drawerListener);
				home_drawer.closeDrawer(Gravity.START);
				return true;
			}
		});

		menu.findItem(R.id.nav_menu_corpse_cleaner).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// Unlike the other items, this one does not wait for the drawer to close, so the
				// warning dialog opens while the drawer is still animating shut. The if has no
				// braces and covers the whole dialog construction and show(), so nothing appears
				// when the licence check fails.
				home_drawer.closeDrawer(Gravity.START);
				if(BillingManager.checkLicence(HomeActivity.this, false))
					general_dialog = new GeneralDialog(
							HomeActivity.this,
							Html.fromHtml(String.format("<font color='#D0342C'>%s</font>", getString(R.string.warning_str))),
							String.format("%s\n\n%s", getString(R.string.this_will_wipe_app_leftover_data_str), getString(R.string.sure_to_continue_prompt)),
							null,
							true,
							new GeneralDialogButtonData(
									getString(R.string.yes_str),
									new DialogButtonCallback() {
										@Override
										public void onButtonAction() {
											new AtomicWorker(
													HomeActivity.this,
													R.layout.atomic_worker_progress_layout,
													false,
													true
											).run(new AtomicWorker.AtomicWorkerInterface() {
												@Override
												public void doWork() {

													// Folder names are compared against this map's keys.
													// A package whose name is not a key, or whose entry
													// is null, has its folders removed.
													Map<String, InstalledPackageInfo> appDataMap = appData.getGlobalAppDataMap();

													String externalData = String.format("%s/Android/data", Environment.getExternalStorageDirectory().getAbsolutePath());

													// The last argument is true only on API 30 and
													// above. Every ShellUtils call in this method passes
													// the same flag.
													List<String> dirs = ShellUtils.listChildPaths(null, externalData, true, Build.VERSION.SDK_INT >= 30);

													String dirName;

													//if dir not exist in appdata map then remove directory
													for (int i = 0; i < dirs.size(); ++i) {
														// Keeps only the last path segment. For example,
														// "/storage/emulated/0/Android/data/com.example.app"
														// gives "com.example.app". A path with no separator
														// gives lastIndexOf -1, so the whole string is used.
														dirName = dirs.get(i).substring(dirs.get(i).lastIndexOf(File.separator) + 1);
														// A folder is kept only when get() returns non-null.
														// Every other child is removed.
														if (appDataMap.get(dirName) == null) {
															ShellUtils.removeFiles(null, dirs.get(i), true, Build.VERSION.SDK_INT >= 30);
														}
													}

													String externalObb = String.format("%s/Android/obb", Environment.getExternalStorageDirectory().getAbsolutePath());

													dirs = ShellUtils.listChildPaths(null, externalObb, true, Build.VERSION.SDK_INT >= 30);

													//if dir not exist in appdata map then remove directory
													for (int i = 0; i < dirs.size(); ++i) {
														dirName = dirs.get(i).substring(dirs.get(i).lastIndexOf(File.separator) + 1);
														if (appDataMap.get(dirName) == null) {
															ShellUtils.removeFiles(null, dirs.get(i), true, Build.VERSION.SDK_INT >= 30);
														}
													}

													String externalMedia = String.format("%s/Android/media", Environment.getExternalStorageDirectory().getAbsolutePath());

													dirs = ShellUtils.listChildPaths(null, externalMedia, true, Build.VERSION.SDK_INT >= 30);

													//if dir not exist in appdata map then remove directory
													for (int i = 0; i < dirs.size(); ++i) {
														dirName = dirs.get(i).substring(dirs.get(i).lastIndexOf(File.separator) + 1);
														if (appDataMap.get(dirName) == null) {
															ShellUtils.removeFiles(null, dirs.get(i), true, Build.VERSION.SDK_INT >= 30);
														}
													}

													String secondaryStorageLocationPath = null;

													// With root, the secondary volume is handled by path
													// through ShellUtils. Without root, it goes through
													// the document tree stored in preferences.
													if (Shell.SU.available()) {
														// getExternalFilesDirs lists the primary volume
														// first. Index 1 exists only when a second volume is
														// present; otherwise the path stays null.
														File[] externalFilesDirs = getExternalFilesDirs(null);
														if (externalFilesDirs.length > 1)
															secondaryStorageLocationPath = externalFilesDirs[1].getAbsolutePath();

														externalData = String.format("%s/Android/data", secondaryStorageLocationPath);

														dirs = ShellUtils.listChildPaths(null, externalData, true, Build.VERSION.SDK_INT >= 30);

														//if dir not exist in appdata map then remove directory
														for (int i = 0; i < dirs.size(); ++i) {
															dirName = dirs.get(i).substring(dirs.get(i).lastIndexOf(File.separator) + 1);
															if (appDataMap.get(dirName) == null) {
																ShellUtils.removeFiles(null, dirs.get(i), true, Build.VERSION.SDK_INT >= 30);
															}
														}

														externalObb = String.format("%s/Android/obb", secondaryStorageLocationPath);

														dirs = ShellUtils.listChildPaths(null, externalObb, true, Build.VERSION.SDK_INT >= 30);

														//if dir not exist in appdata map then remove directory
														for (int i = 0; i < dirs.size(); ++i) {
															dirName = dirs.get(i).substring(dirs.get(i).lastIndexOf(File.separator) + 1);
															if (appDataMap.get(dirName) == null) {
																ShellUtils.removeFiles(null, dirs.get(i), true, Build.VERSION.SDK_INT >= 30);
															}
														}

														externalMedia = String.format("%s/Android/media", secondaryStorageLocationPath);

														dirs = ShellUtils.listChildPaths(null, externalMedia, true, Build.VERSION.SDK_INT >= 30);

														//if dir not exist in appdata map then remove directory
														for (int i = 0; i < dirs.size(); ++i) {
															dirName = dirs.get(i).substring(dirs.get(i).lastIndexOf(File.separator) + 1);
															if (appDataMap.get(dirName) == null) {
																ShellUtils.removeFiles(null, dirs.get(i), true, Build.VERSION.SDK_INT >= 30);
															}
														}
													} else {

														DocumentFile externalStorage = null;

														String secondaryExternalStorageUri = RunTimeDataStorage.preferenceHandler.getString(
																"secondary_external_storage_location_uri",
																null,
																false
														);

														// A missing or empty preference leaves
														// externalStorage null. Every listing below is then
														// null and the three loops do nothing.
														if (!TextUtils.isEmpty(secondaryExternalStorageUri)) {
															externalStorage = DocumentFile.fromTreeUri(getApplicationContext(), Uri.parse(secondaryExternalStorageUri));
														}


														DocumentFile
																externalDataFile = null,
																dataFile		 = null;

														DocumentFile[] children;

														if (externalStorage != null) {
															externalDataFile = FileUtils.getDocumentFileRef(externalStorage, "/Android/data");
														}
														if (externalDataFile != null) {
															dataFile = externalDataFile;
														}

														if (dataFile != null) {
															children = dataFile.listFiles();
														} else {
															children = null;
														}

														// The null check in the loop condition covers a
														// folder that was not found.
														for (int i = 0; children != null && i < children.length; ++i) {
															if (appDataMap.get(children[i].getName()) == null) {
																FileUtils.wipeDirectory(children[i], true);
															}
														}

														// Reset so that, when the obb folder is not found,
														// the data folder's listing is not wiped a second
														// time under the obb pass. The reset before the
														// media pass does the same.
														dataFile = null;

														DocumentFile
																externalObbFile = null;

														if (externalStorage != null) {
															externalObbFile = FileUtils.getDocumentFileRef(externalStorage, "/Android/obb");
														}
														if (externalObbFile != null) {
															dataFile = externalObbFile;
														}

														if (dataFile != null) {
															children = dataFile.listFiles();
														} else {
															children = null;
														}

														for (int i = 0; children != null && i < children.length; ++i) {
															if (appDataMap.get(children[i].getName()) == null) {
																FileUtils.wipeDirectory(children[i], true);
															}
														}

														dataFile = null;

														DocumentFile
																externalMediaFile = null;

														if (externalStorage != null) {
															externalMediaFile = FileUtils.getDocumentFileRef(externalStorage, "/Android/media");
														}
														if (externalMediaFile != null) {
															dataFile = externalMediaFile;
														}

														if (dataFile != null) {
															children = dataFile.listFiles();
														} else {
															children = null;
														}

														for (int i = 0; children != null && i < children.length; ++i) {
															if (appDataMap.get(children[i].getName()) == null) {
																FileUtils.wipeDirectory(children[i], true);
															}
														}
													}
												}
											});
										}
									}
							),
							new GeneralDialogButtonData(
									getString(R.string.cancel_btn_text),
									null
							),
							null
					).show();
				return true;
			}
		});

		menu.findItem(R.id.nav_menu_uninstall_sys_app_updates).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {

				DrawerLayout.DrawerListener drawerListener = new DrawerLayout.DrawerListener() {

					@Override
					public void onDrawerSlide(View v, float s) { /* implementation not needed */ }
					@Override
					public void onDrawerOpened(View v) { /* implementation not needed */ }

					@Override
					public void onDrawerClosed(View v) {
						home_drawer.removeDrawerListener(this);
						// Root is checked only after the drawer has closed. Without root, a toast
						// is shown and no dialog opens.
						if(Shell.SU.available()) {
							if (BillingManager.checkLicence(HomeActivity.this, false))
								general_dialog = new GeneralDialog(
										HomeActivity.this,
										Html.fromHtml(String.format("<font color='#D0342C'>%s</font>", getString(R.string.warning_str))),
										String.format("%s\n\n%s", getString(R.string.uninstall_all_sys_update_str), getString(R.string.sure_to_continue_prompt)),
										null,
										false,
										new GeneralDialogButtonData(
												getString(R.string.yes_str),
												new DialogButtonCallback() {
													@Override
													public void onButtonAction() {
														new AtomicWorker(
																HomeActivity.this,
																R.layout.atomic_worker_progress_layout,
																false,
																true
														).run(new AtomicWorker.AtomicWorkerInterface() {
															@Override
															public void doWork() {
																Shell.SU.run("pm uninstall-system-updates");
																// A toast must be shown on the main thread.
																// runOnUiThread keeps it there whichever thread
																// doWork runs on.
																runOnUiThread(new Runnable() {
																	@Override
																	public void run() {
																		Toast.makeText(HomeActivity.this, R.string.operation_complete_str, Toast.LENGTH_SHORT).show();
																	}
																});
															}
														});
													}
												}
										),
										new GeneralDialogButtonData(
												getString(R.string.cancel_btn_text),
												null
										),
										null
								).show();
						}
						else {
							Toast.makeText(HomeActivity.this, R.string.root_required_str, Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					public void onDrawerStateChanged(int ds) { /* implementation not needed */ }
				};
				home_drawer.addDrawerListener(drawerListener);
				home_drawer.closeDrawer(Gravity.START);
				return true;
			}
		});


		menu.findItem(R.id.nav_menu_open_terminal).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				DrawerLayout.DrawerListener drawerListener = new DrawerLayout.DrawerListener() {

					@Override
					public void onDrawerSlide(View v, float s) { /* implementation not needed */ }
					@Override
					public void onDrawerOpened(View v) { /* implementation not needed */ }

					@Override
					public void onDrawerClosed(View v) {
						home_drawer.removeDrawerListener(this);
						startActivity(new Intent(HomeActivity.this, CommandExecutorWindow.class));
					}

					@Override
					public void onDrawerStateChanged(int ds) { /* implementation not needed */ }
				};
				home_drawer.addDrawerListener(drawerListener);
				home_drawer.closeDrawer(Gravity.START);
				return true;
			}
		});

		menu.findItem(R.id.nav_menu_export_import_settings).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				DrawerLayout.DrawerListener drawerListener = new DrawerLayout.DrawerListener() {

					@Override
					public void onDrawerSlide(View v, float s) { /* implementation not needed */ }
					@Override
					public void onDrawerOpened(View v) { /* implementation not needed */ }

					@Override
					public void onDrawerClosed(View v) {
						home_drawer.removeDrawerListener(this);
						// A new sheet is built each time the drawer closes through this item. The
						// field holds only the most recent one.
						bottomSheetMenu = new BottomSheetMenu(HomeActivity.this, new BottomSheetMenuListener() {
							@Override
							public void onMenuItemSelected(MenuItem item) {
								int itemId = item.getItemId();
								if (itemId == R.id.import_settings) {
									Toast.makeText(HomeActivity.this, getString(R.string.select_config_pkg_file_str), Toast.LENGTH_LONG).show();
									// Request code 105 is used for import and 104 for export. The
									// picker result returns to onActivityResult under that code.
									// Only text/xml documents are offered.
									startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION).addCategory(Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_LOCAL_ONLY, true).putExtra("android.content.extra.SHOW_ADVANCED", true).setType("text/xml"), 105);
								} else if (itemId == R.id.export_settings) {
									// The suggested file name carries a millisecond timestamp, so
									// repeated exports propose distinct names. Both read and write
									// grants are added because the created document is written to.
									startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION).addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION).putExtra(Intent.EXTRA_LOCAL_ONLY, true).putExtra("android.content.extra.SHOW_ADVANCED", true).putExtra(Intent.EXTRA_TITLE, "config_" + System.currentTimeMillis()).setType("text/xml"), 104);
								}
							}
						}, null, null, null, R.menu.settings_import_export_menu, attributeResolver.getColor(R.attr.list_bg_color), Color.TRANSPARENT, attributeResolver.getColor(R.attr.primary_text_color), attributeResolver.getColor(R.attr.secondary_text_color), attributeResolver.getColor(R.attr.accent_color_ref), attributeResolver.getColor(R.attr.accent_color_ref));
						bottomSheetMenu.show();
					}

					@Override
					public void onDrawerStateChanged(int ds) { /* implementation not needed */ }
				};
				home_drawer.addDrawerListener(drawerListener);
				home_drawer.closeDrawer(Gravity.START);
				return true;
			}
		});

		menu.findItem(R.id.nav_menu_share).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				DrawerLayout.DrawerListener drawerListener = new DrawerLayout.DrawerListener() {

					@Override
					public void onDrawerSlide(View v, float s) { /* implementation not needed */ }
					@Override
					public void onDrawerOpened(View v) { /* implementation not needed */ }

					@Override
					public void onDrawerClosed(View v) {
						home_drawer.removeDrawerListener(this);
						try {
							// The shared text is the store listing link built from this app's
							// package name. If the chooser cannot start, the failure is only
							// logged.
							startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_SUBJECT, getString(R.string.check_it_out)).putExtra(Intent.EXTRA_TEXT, String.format("https://play.google.com/store/apps/details?id=%s", getPackageName())), getString(R.string.Share_Using)));
						} catch (Exception ex) { ex.printStackTrace(); }
					}

					@Override
					public void onDrawerStateChanged(int ds) { /* implementation not needed */ }
				};
				home_drawer.addDrawerListener(drawerListener);
				home_drawer.closeDrawer(Gravity.START);
				return true;
			}
		});

		menu.findItem(R.id.nav_menu_translate).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				DrawerLayout.DrawerListener drawerListener = new DrawerLayout.DrawerListener() {

					@Override
					public void onDrawerSlide(View v, float s) { /* implementation not needed */ }
					@Override
					public void onDrawerOpened(View v) { /* implementation not needed */ }

					@Override
					public void onDrawerClosed(View v) {
						home_drawer.removeDrawerListener(this);
						general_dialog = new GeneralDialog(
								HomeActivity.this,
								getString(R.string.main_setting_label_6),
								Html.fromHtml(String.format("%s<br><br>%s", getString(R.string.main_setting_desc_6), String.format(getString(R.string.click_x_to_goto_translation_page), "<font color=\"#0EA77F\"><b>" + getString(R.string.open_link) + "</b></font>", "<font color=\"#0EA77F\"><b>https://translations.example/sample-project</b></font>"))),
								null,
								true,
								new GeneralDialogButtonData(
										getString(R.string.open_link),
										new DialogButtonCallback() {
											@Override
											public void onButtonAction() {

												try {
													startActivity(
													new Intent(Intent.ACTION_VIEW)
													.setData(
													Uri.parse("https://translations.example/sample-project")));
												}

												catch(Exception ex) {

													ex.printStackTrace();

												}

											}
										}
								),
								new GeneralDialogButtonData(
										getString(R.string.cancel_btn_text),
										null
								),
								null
						).show();
					}

					@Override
					public void onDrawerStateChanged(int ds) { /* implementation not needed */ }
				};
				home_drawer.addDrawerListener(drawerListener);
				home_drawer.closeDrawer(Gravity.START);
				return true;
			}
		});

		menu.findItem(R.id.nav_menu_more_apps).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				DrawerLayout.DrawerListener drawerListener = new DrawerLayout.DrawerListener() {

					@Override
					public void onDrawerSlide(View v, float s) { /* implementation not needed */ }
					@Override
					public void onDrawerOpened(View v) { /* implementation not needed */ }

					@Override
					public void onDrawerClosed(View v) {
						home_drawer.removeDrawerListener(this);
						try
						{
							// setPackage limits the intent to the Play Store app. If that app is
							// not installed, startActivity throws and the toast below is shown.
							startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://play.google.com/store/apps/dev?id=1234567890123456789")).setPackage("com.android.vending"));
						}
						catch(Exception ex) {
							ex.printStackTrace();
							Toast.makeText(HomeActivity.this, R.string.app_not_installed_str, Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					public void onDrawerStateChanged(int ds) { /* implementation not needed */ }
				};
				home_drawer.addDrawerListener(drawerListener);
				home_drawer.closeDrawer(Gravity.START);
				return true;
			}
		});

		menu.findItem(R.id.nav_menu_about).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				DrawerLayout.DrawerListener drawerListener = new DrawerLayout.DrawerListener() {

					@Override
					public void onDrawerSlide(View v, float s) { /* implementation not needed */ }
					@Override
					public void onDrawerOpened(View v) { /* implementation not needed */ }

					@Override
					public void onDrawerClosed(View v) {
						home_drawer.removeDrawerListener(this);
						startActivity(new Intent(HomeActivity.this, AboutActivity.class));
					}

					@Override
					public void onDrawerStateChanged(int ds) { /* implementation not needed */ }
				};
				home_drawer.addDrawerListener(drawerListener);
				home_drawer.closeDrawer(Gravity.START);
				return true;
			}
		});

		menu.findItem(R.id.nav_menu_help).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				DrawerLayout.DrawerListener drawerListener = new DrawerLayout.DrawerListener() {

					@Override
					public void onDrawerSlide(View v, float s) { /* implementation not needed */ }
					@Override
					public void onDrawerOpened(View v) { /* implementation not needed */ }

					@Override
					public void onDrawerClosed(View v) {
						home_drawer.removeDrawerListener(this);
						startActivity(new Intent(HomeActivity.this, GuideActivity.class));
					}

					@Override
					public void onDrawerStateChanged(int ds) { /* implementation not needed */ }
				};
				home_drawer.addDrawerListener(drawerListener);
				home_drawer.closeDrawer(Gravity.START);
				return true;
			}
		});

		menu.findItem(R.id.nav_menu_telegram_channel).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				DrawerLayout.DrawerListener drawerListener = new DrawerLayout.DrawerListener() {

					@Override
					public void onDrawerSlide(View v, float s) { /* implementation not needed */ }
					@Override
					public void onDrawerOpened(View v) { /* implementation not needed */ }

					@Override
					public void onDrawerClosed(View v) {
						home_drawer.removeDrawerListener(this);
						PackageInfo packageInfo = null;
						try {
							// getPackageInfo throws when the package is not installed. packageInfo
							// then stays null and the second client is tried.
							packageInfo = packageManager.getPackageInfo("org.telegram.messenger", 0);
						} catch (Exception e) {
							e.printStackTrace();
						}
						if (packageInfo == null) {
							try {
								packageInfo = packageManager.getPackageInfo("org.thunderdog.challegram", 0);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						Intent intent = null;

						// open the channel in a Telegram client when one is installed, otherwise on the web
						if (packageInfo != null)
							intent = new Intent(Intent.ACTION_VIEW, Uri.parse("tg://resolve?domain=samplechannel"));
						else
							intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.telegram.me/samplechannel"));

						try {
							startActivity(intent);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}

					@Override
					public void onDrawerStateChanged(int ds) { /* implementation not needed */ }
				};
				home_drawer.addDrawerListener(drawerListener);
				home_drawer.closeDrawer(Gravity.START);
				return true;
			}
		});

		menu.findItem(R.id.nav_menu_contact_support).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				DrawerLayout.DrawerListener drawerListener = new DrawerLayout.DrawerListener() {

					@Override
					public void onDrawerSlide(View v, float s) { /* implementation not needed */ }
					@Override
					public void onDrawerOpened(View v) { /* implementation not needed */ }

					@Override
					public void onDrawerClosed(View v) {
						home_drawer.removeDrawerListener(this);
						try {
							// The recipient goes in the "to" query parameter and the address part
							// of the mailto URI is left empty. The body is empty, and the subject
							// carries the app name.
							startActivity(
									new Intent(Intent.ACTION_VIEW)
											.setData(
													Uri.parse(
															String.format(
																	"mailto:?subject=Need Help: %s&body=&to=%s",
																	getString(R.string.app_name),
																	getString(R.string.contact_email)
															)
													)
											)
							);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onDrawerStateChanged(int ds) { /* implementation not needed */ }
				};
				home_drawer.addDrawerListener(drawerListener);
				home_drawer.closeDrawer(Gravity.START);
				return true;
			}
		});

		settings_node.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DrawerLayout.DrawerListener drawerListener = new DrawerLayout.DrawerListener() {

					@Override
					public void onDrawerSlide(View v, float s) { /* implementation not needed */ }
					@Override
					public void onDrawerOpened(View v) { /* implementation not needed */ }

					@Override
					public void onDrawerClosed(View v) {
						home_drawer.removeDrawerListener(this);
						// Request code 101 marks the settings result in onActivityResult.
						startActivityForResult(new Intent(HomeActivity.this, SettingsActivity.class), 101);
					}

					@Override
					public void onDrawerStateChanged(int ds) { /* implementation not needed */ }
				};
				home_drawer.addDrawerListener(drawerListener);
				home_drawer.closeDrawer(Gravity.START);
			}
		});
	}
	// endregion

}
