/*
 * Groups the app's helpers. Strings and Gson-serialized objects are kept in the private
 * SharedPreferences file "app", and plain files in the files directory. Other helpers handle
 * base64 text, a device id and decryption of a hex JSON payload. runScript starts a ScriptRunner
 * thread that launches a process in the files directory, and StreamReader threads drain its stdout
 * into the caller's StringBuilder and its stderr into a discarded one, with an optional timeout on
 * the wait.
 */
package com.calletro.ocvpnaio;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class Utils {
	static final String DEFAULT_SHELL = "/system/bin/sh";
	static String root_shell;
    static String ALTERNATIVE_IPTABLES = "/system/bin/iptables";
    static String DEFAULT_IPTABLES = "iptables";
    private static int hasRedirectSupport = -1;
    private static String iptables;

	/**
	 * Reads a raw string saved by saveData(context, key, value); returns null when the key is
	 * absent.
	 */
	public static String getData(Context context, String key) {
		SharedPreferences sp = context.getApplicationContext().getSharedPreferences("app", Context.MODE_PRIVATE);
		return sp.getString(key, null);
	}

	static Gson gson = new Gson();

	public static CommonModel.CommonPref getPref() {
		return getData(MyApplication.instance, CommonModel.CommonPref.class);
	}

	/**
	 * Uses NO_WRAP to match encodeBase64. Input that is not valid base64 makes Base64.decode throw
	 * IllegalArgumentException.
	 */
	static public String decodeBase64(String base64Str) {
		return new String(Base64.decode(base64Str.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP),
				StandardCharsets.UTF_8);
	}

	static public String encodeBase64(String text) {
		return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
	}

	/**
	 * Prefers ANDROID_ID. If that is null, empty or throws, a random UUID is returned without
	 * being stored, so each such call gives a different id.
	 */
	public static String getOrGenDeviceId(Context context) {
		String result = null;
		try {
			result = Settings.Secure.getString(context.getApplicationContext().getContentResolver(),
					Settings.Secure.ANDROID_ID);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (null == result || result.isEmpty()) {
			result = UUID.randomUUID().toString();
		}
		return result;
	}

	/**
	 * Decrypts hex input with ARCFOUR under a key built from two string constants, parses the text
	 * as a JSON object and collects the strings in the array under key. Any failure, from bad hex
	 * to a missing key, is printed, and the list built so far is returned, which is usually empty.
	 */
	public static List<String> getDeContent(String key, String input) {
		List<String> lists = new ArrayList<>();
		String key1 = "YOUR_RC4";
		String key2 = "_KEY";
		String total_key = key1 + key2;
		byte[] total_key_array = total_key.getBytes();
		SecretKeySpec sk = new SecretKeySpec(total_key_array, "RC4");
		try {
			Cipher cipher = Cipher.getInstance("ARCFOUR");
			cipher.init(Cipher.DECRYPT_MODE, sk);
			byte[] result = cipher.doFinal(Hex.decodeHex(input.toCharArray()));
			String out = new String(result);
			JsonObject jsonObject = new JsonParser().parse(out).getAsJsonObject();
			JsonArray tab = jsonObject.get(key).getAsJsonArray();
			for (JsonElement tmp : tab) {
				lists.add(tmp.getAsString());
			}
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (DecoderException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return lists;
	}

	public static CommonModel.WebCfgToClient getWebCfgToClient() {
		return getData(MyApplication.instance, CommonModel.WebCfgToClient.class);
	}

	/**
	 * Whitespace-only strings count as empty, so "  " gives true.
	 */
	public static boolean isEmpty(String arg) {
		return (null == arg || arg.trim().equals(""));
	}

	public static boolean isNotEmpty(String arg) {
		return !isEmpty(arg);
	}

	/**
	 * Returns null both when the file is missing and when reading fails.
	 */
	public static String readDataFile(Context context, String fileName) {
		try {
			File file = new File(context.getFilesDir().getAbsolutePath() + "/" + fileName);
			if (!file.exists()) {
				return null;
			}
			return FileUtils.readFileToString(file, StandardCharsets.UTF_8);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * commit writes synchronously, so the value is stored before this returns.
	 */
	public static void saveData(Context context, String key, String value) {
		SharedPreferences sp = context.getApplicationContext().getSharedPreferences("app", Context.MODE_PRIVATE);
		sp.edit().putString(key, value).commit();
	}

	public static void saveDataFile(Context context, String fileName, String content) {
		try {
			FileUtils.writeStringToFile(new File(context.getFilesDir().getAbsolutePath() + "/" + fileName), content,
					StandardCharsets.UTF_8);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void savePref(CommonModel.CommonPref pref) {
		saveData(MyApplication.instance, pref);
	}

	public static void saveWebCfgToClient(CommonModel.WebCfgToClient pref) {
		saveData(MyApplication.instance, pref);
	}

	/**
	 * Looks up JSON saved by saveData(context, obj) under the class's canonical name. When none is
	 * stored, it returns a new instance from the no-argument constructor, or null if that cannot
	 * be created. An object saved as a subclass is stored under the subclass name and is not found
	 * here.
	 */
	public static <T> T getData(Context context, Class<T> cls) {
		SharedPreferences sp = context.getApplicationContext().getSharedPreferences("app", Context.MODE_PRIVATE);
		String v = sp.getString(cls.getCanonicalName(), null);
		if (null != v) {
			return gson.fromJson(v, cls);
		}
		try {
			return cls.newInstance();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * The key is the runtime class's canonical name, so each class keeps one value and saving
	 * again replaces it.
	 */
	public static void saveData(Context context, Object obj) {
		SharedPreferences sp = context.getApplicationContext().getSharedPreferences("app", Context.MODE_PRIVATE);
		sp.edit().putString(obj.getClass().getCanonicalName(), gson.toJson(obj)).commit();
	}

	/**
	 * Returned for a timeout or a failed wait. It differs from the -1 a runner keeps when its
	 * process never started.
	 */
	private static int TIME_OUT = -99;

	public static int runScript(Context context, String script) {
		return runScript(context, script, new StringBuilder(), 0);
	}

	/**
	 * The timeout is in milliseconds; 0 or less waits without limit. If the runner is still alive
	 * after the wait, its process is destroyed and the runner gets one more second before TIME_OUT
	 * is returned. Otherwise the process exit code is returned.
	 */
	public static int runScript(Context context, String script, StringBuilder res, long timeout) {
		ScriptRunner runner = new ScriptRunner(context, script, res, false);
		runner.start();
		try {
			if (timeout > 0) {
				runner.join(timeout);
			} else {
				runner.join();
			}
			if (runner.isAlive()) {
				// Timed-out
				runner.destroy();
				runner.join(1000);
				return Utils.TIME_OUT;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return Utils.TIME_OUT;
		}
		return runner.exitcode;
	}

	/**
	 * The elements are joined with spaces and the runner splits on spaces again, so {"echo", "a
	 * b"} runs echo with two arguments, a and b.
	 */
	public static int runScript(Context context, String[] script) {
		return runScript(context, TextUtils.join(" ", script));
	}

	public static int runScript(Context context, String script, long timeout) {
		return runScript(context, script, new StringBuilder(), timeout);
	}

	static int ROOT_CHECK = -1;

	/**
	 * Caches the choice in SHELL, falling back to plain "sh" when /system/bin/sh does not exist.
	 */
	public static String getShell() {
		if (SHELL == null) {
			SHELL = DEFAULT_SHELL;
		}
		if (!new File(SHELL).exists()) {
			SHELL = "sh";
		}
		return SHELL;
	}

	static String SHELL = null;
	static Boolean VPN_AVALIABLE = null;

	/**
	 * The field is set to true on first use, and nothing in this class sets it to false.
	 */
	public static boolean isVpnAvaliable() {
		if (VPN_AVALIABLE == null) {
			VPN_AVALIABLE = true;
		}
		return VPN_AVALIABLE;
	}

	static class ScriptRunner extends Thread {
		Process process;
		// -1 until the process ends, so a command that cannot start reports failure.
		public int exitcode = -1;
		String command;
		StringBuilder resBuilder;
		boolean root;
		String directory;

		public ScriptRunner(Context context, String command, StringBuilder res, boolean root) {
			this.command = command;
			this.resBuilder = res;
			this.root = root;
			this.directory = ConfigFiles.getFilesDirPath(context);
		}

		public void destroy() {
			process.destroy();
		}

		@Override
		public void run() {
			try {
				Log.d("ScriptRunner", "resBuilder run" + " cmd=" + this.command);
				System.out.println("resBuilder run");
				// Splitting on single spaces allows no quoting, and two spaces in a row produce an
				// empty argument.
				ProcessBuilder processBuilder = new ProcessBuilder(command.split(" "));
				processBuilder.directory(new File(directory));
				process = processBuilder.start();
				// stderr is drained too, so a process that writes a lot to it cannot fill the pipe
				// and block; its text is discarded.
				StreamReader inputReader = new StreamReader(process.getInputStream(), resBuilder);
				inputReader.start();
				StreamReader errorReader = new StreamReader(process.getErrorStream(), new StringBuilder());
				errorReader.start();

				try {
					process.waitFor();
					// Joining the stdout reader after waitFor ensures every line is in resBuilder
					// before exitcode is set.
					inputReader.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				this.exitcode = process.exitValue();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
	}

	public static class StreamReader extends Thread {
		public InputStream is;
		public StringBuilder sb;

		public StreamReader(InputStream stream, StringBuilder output) {
			this.is = stream;
			this.sb = output;
		}

		@Override
		public void run() {
			// Decodes with the default charset and appends a newline after each line, so output
			// "a\nb" becomes "a\nb\n".
			BufferedReader in = new BufferedReader(new InputStreamReader(this.is));
			String line;

			// After a read error, reading stops
			while (true) {
				try {
					while ((line = in.readLine()) != null) {
						this.sb.append(line).append("\n");
					}
					return;
				} catch (IOException e) {
					e.printStackTrace();
					return;
				}
			}
		}
	}
}
