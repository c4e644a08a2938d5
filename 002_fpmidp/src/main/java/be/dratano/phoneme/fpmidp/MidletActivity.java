package be.dratano.phoneme.fpmidp;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Every exception below, including one from a URI with no slash or a non-numeric size value,
 * reaches the final catch, which reports it instead of propagating.
 */
public class MidletActivity extends ConsoleActivity {
    @Override
    protected void runApplication() {
		try {
			Intent frameBufferIntent;
			// With no data URI there is nothing to load, so this only brings FrameBufferActivity
			// forward and closes itself.
			if (getIntent().getData() == null) {
				frameBufferIntent = new Intent(MidletActivity.this, FrameBufferActivity.class);
				frameBufferIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(frameBufferIntent);
				finish();
			} else {
				final String appDirPath = getApplicationInfo().dataDir;
				final String uri = getIntent().getData().toString().trim();
				// Stem of the cached .jad and .jar names; toHexString prints the hash unsigned, so
				// a hash of -1 gives "ffffffff" and 255 gives "ff".
				final String uriHashCodeHex = Integer.toHexString(uri.hashCode());
				final String parenturi = uri.substring(0, uri.lastIndexOf("/"));

				Log.d("PhoneME", "MidletActivity.runApplication: " + uri);

				// Append mode, so every launch adds a line, repeated URIs included.
				BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(appDirPath + "/appdb.txt", true));
				bufferedWriter.write(uri + "\n");
				bufferedWriter.close();

				String jadFile = "";
				if (uri.startsWith("file://")) {
					jadFile = uri.substring(7).trim();
				} else if (uri.startsWith("http://") || uri.startsWith("https://")) {
					jadFile = appDirPath + "/" + uriHashCodeHex + ".jad";

					// Each URI is downloaded once and later launches reuse the cached file, so
					// extra properties are only merged on that first download.
					if (!(new File(jadFile)).exists()) {
						Utilities.downloadFile(this, uri, jadFile);

						String extraProperties = getIntent().getStringExtra("be.dratano.phoneme.fpmidp.extraproperties");
						if (extraProperties != null) {
							StringBuffer jadFileContent = new StringBuffer();

                            BufferedReader bufferedReader = null;
							try {
                                bufferedReader = new BufferedReader(new FileReader(jadFile));
								String line;
								while ((line = bufferedReader.readLine()) != null) {
									// CRs are stripped, lines trimmed and blank lines dropped, so
									// the rewritten file uses plain "\n" endings.
									line = line.replaceAll("\r", "").replaceAll("\n", "").trim();
									if (line.length() > 0) {
										jadFileContent.append(line + "\n");
									}
								}
							} catch (IOException e) {
								e.printStackTrace();
								// The .jad is not rewritten with the extra properties alone
								throw e;
							} finally {
                                if (bufferedReader != null) {
                                    try {
                                        bufferedReader.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

							// Extra properties follow the last line exactly as supplied, with no
							// separator added.
							jadFileContent.append(extraProperties);

							bufferedWriter = new BufferedWriter(new FileWriter(jadFile, false));
							bufferedWriter.write(jadFileContent.toString());
							bufferedWriter.close();
						}
					}
				}

				BufferedReader bufferedReader = new BufferedReader(new FileReader(jadFile));
				// An empty JAD leaves ready() false and is reported as unreadable below.
				if (bufferedReader.ready()) {
					String line;
					String jarFile = "";
					String mainClass = null;
					while ((line = bufferedReader.readLine()) != null) {
						line = line.replaceAll("\r", "").replaceAll("\n", "").trim();

						if (line.startsWith("MIDlet-Jar-URL:")) {
							String jarUrl = line.substring(15).trim();
							if (!jarUrl.startsWith("http://") && !jarUrl.startsWith("https://")) {
								jarUrl = parenturi + "/" + jarUrl;
							}

							if (jarUrl.startsWith("file://")) {
								jarFile = jarUrl.substring(7).trim();
							} else if (jarUrl.startsWith("http://") || jarUrl.startsWith("https://")) {
								// The JAR is cached under the JAD URI's hash, not its own URL's.
								jarFile = appDirPath + "/" + uriHashCodeHex + ".jar";

								if (!(new File(jarFile)).exists()) {
									Utilities.downloadFile(this, jarUrl, jarFile);
								}
							}
						} else if (line.startsWith("MIDlet-1:")) {
							// Keeps the text after the last comma: "MIDlet-1: Game, /icon.png,
							// Main" gives "Main".
							mainClass = line.substring(line.lastIndexOf(',') + 1).trim();
						} else if (line.startsWith("MIDlet-Jar-Size:")) {
							int jarSize = Integer.parseInt(line.substring(16).trim());
						}
					}
					bufferedReader.close();

					// Only a JAR present on disk launches, so a download that left no file ends in
					// the missing branch.
					if ((new File(jarFile)).exists()) {
						frameBufferIntent = new Intent(MidletActivity.this, FrameBufferActivity.class);
						frameBufferIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

						Bundle frameBufferIntentBundle = new Bundle();
						// mainClass stays null when the JAD has no MIDlet-1 line.
						frameBufferIntentBundle.putString("mainClass", mainClass);
						frameBufferIntentBundle.putString("jarFile", jarFile);
						frameBufferIntentBundle.putString("jadFile", jadFile);
						frameBufferIntent.putExtras(frameBufferIntentBundle);

						startActivity(frameBufferIntent);
						finish();
					} else {
						Log.d("PhoneME", "MidletActivity.runApplication: JAR file '" + jarFile + "' is missing!");
						appendOutput("\nJAR file '" + jarFile + "' is missing!\n");
						outputConsole();

						final String jarFileName = jarFile;
						Runnable r = new Runnable() {
							@Override
							public void run() {
								Toast.makeText(MidletActivity.this, "JAR file '" + jarFileName + "' is missing!", Toast.LENGTH_LONG).show();
							}
						};
						// The toast is posted through ConsoleActivity's handler, not shown from
						// this method.
						getHandler().post(r);
					}
				} else {
					Log.d("PhoneME", "MidletActivity.runApplication: Cannot read JAD file '" + jadFile + "'!");
					appendOutput("\nCannot read JAD file '" + jadFile + "'!\n");
					outputConsole();

					final String jadFileName = jadFile;
					Runnable r = new Runnable() {
						@Override
						public void run() {
							Toast.makeText(MidletActivity.this, "Cannot read JAD file '" + jadFileName + "'!", Toast.LENGTH_LONG).show();
						}
					};
					getHandler().post(r);
				}
			}
		} catch (Exception e) {
			Log.d("PhoneME", "MidletActivity.runApplication: Exception occurred in MidletActivity: " + e.getMessage());
			e.printStackTrace();

			appendOutput("\nError occurred while running midlet!\n\nException: " + e.getMessage() + "\n");
			outputConsole();

			Runnable r = new Runnable() {
				@Override
				public void run() {
					Toast.makeText(MidletActivity.this, "Error occurred while running midlet!", Toast.LENGTH_LONG).show();
				}
			};
			getHandler().post(r);
		}
    }
}
