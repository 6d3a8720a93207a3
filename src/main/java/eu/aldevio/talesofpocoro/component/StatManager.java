/*
 * Collects device details, game identity, level progress and option values into form fields and
 * posts them over HTTP on a background thread. getInstance(Context) has to run before send(),
 * because send() reads the app version through the stored context. send() also reads the
 * OptionsManager and LevelManager singletons on the calling thread, so the values reflect the
 * moment of the call. Failures while building or sending the request are logged as warnings and
 * never reach the caller.
 */
package eu.aldevio.talesofpocoro.component;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import eu.aldevio.talesofpocoro.R;

import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class StatManager {

	private final static String TAG = "SendStat";

	/**
	 * Every call to send() posts to this address with the three headers below.
	 */
	private final static String REQ_URL = "http://stats.example/send_stat";
	private final static String REQ_USERAGENT_NAME = "user-agent";
	private final static String REQ_USERAGENT_VALUE = "tales_of_pocoro";
	private final static String REQ_CONTENTTYPE_NAME = "content-type";
	private final static String REQ_CONTENTTYPE_VALUE = "application/x-www-form-urlencoded";
	private final static String REQ_CHARSET_NAME = "charset";
	private final static String REQ_CHARSET_VALUE = "utf-8";

	// Stub for system identity
	private final static String PARAM_ANDROID_VERSION = "android_version";
	private final static String PARAM_ANDROID_LOCALE = "android_locale";
	private final static String PARAM_DEVICE_MANUFACTURER = "device_manufacturer";
	private final static String PARAM_DEVICE_MODEL = "device_model";
	private final static String PARAM_DEVICE_DISPLAY = "device_display";

	// Stub for game identity
	private final static String PARAM_GAME_UNIQUE_ID = "game_unique_id";
	private final static String PARAM_GAME_FIRSTLAUNCH = "game_firstlaunch";
	private final static String PARAM_GAME_VERSION = "game_version";

	// Stub for game progression
	private final static String PARAM_GAME_PROGRESS_EASY = "game_progress_easy";
	private final static String PARAM_GAME_PROGRESS_NORMAL = "game_progress_normal";
	private final static String PARAM_GAME_PROGRESS_HARD = "game_progress_hard";
	private final static String PARAM_GAME_RANDOM_EASY = "game_random_easy";
	private final static String PARAM_GAME_RANDOM_NORMAL = "game_random_normal";
	private final static String PARAM_GAME_RANDOM_HARD = "game_randomprogress_hard";
	private final static String PARAM_GAME_CHEATER_LEVEL = "game_cheater_level";
	private final static String PARAM_GAME_CHEATER_SOLUTION = "game_cheater_solution";

	// Stub for game configuration
	private final static String PARAM_GAME_LOWPERF = "game_lowperf";
	private final static String PARAM_GAME_FULLSCREEN = "game_fullscreen";
	private final static String PARAM_GAME_CHARAC = "game_character";
	private final static String PARAM_GAME_SOUND = "game_sound";
	private final static String PARAM_GAME_MUSIC = "game_music";

	/**
	 * Used only by send() to read the app_version string resource.
	 */
	private Context context;

	/** The singleton of the class StatManager */
	private static StatManager singleton;

	/**
	 * Builds the singleton of the class StatManager. This method should be called
	 * when the class is actually needed.
	 * 
	 * @param context
	 *            Application context used to read the game version
	 * @return The StatManager singleton
	 */
	public static synchronized StatManager getInstance(Context context) {
		// Only the first call stores its context; later calls ignore their argument and return the
		// existing instance.
		if (singleton == null) {
			synchronized (OptionsManager.class) {
				singleton = new StatManager(context);
			}
		}
		return singleton;
	}

	/**
	 * @return The StatManager singleton
	 */
	public static synchronized StatManager getInstance() {
		// Returns null until getInstance(Context) has been called once.
		return singleton;
	}

	private StatManager(Context context) {
		this.context = context;
	}

	/**
	 * Builds the form on the calling thread, then starts a new thread for the network exchange, so
	 * it returns before any response arrives. Each call creates its own client, request and
	 * thread.
	 */
	public void send() {
		final DefaultHttpClient httpclient;
		final HttpPost httppost;
		try {
			// If either manager is missing, the resulting exception is caught by the outer handler
			// and nothing is sent.
			OptionsManager om = OptionsManager.getInstance();
			LevelManager lm = LevelManager.getInstance();

			List<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();

			// Stubs for the system identity
			pairs.add(new BasicNameValuePair(PARAM_ANDROID_VERSION, Build.VERSION.SDK_INT + ""));
			// These four values are URL-encoded here and encoded again by UrlEncodedFormEntity.
			// For example, a space becomes + here and %2B in the body, so the receiver must decode
			// them twice.
			pairs.add(new BasicNameValuePair(PARAM_ANDROID_LOCALE, URLEncoder.encode(Locale.getDefault().getDisplayLanguage(), "utf-8")));
			pairs.add(new BasicNameValuePair(PARAM_DEVICE_MANUFACTURER, URLEncoder.encode(Build.MANUFACTURER, "utf-8")));
			pairs.add(new BasicNameValuePair(PARAM_DEVICE_MODEL, URLEncoder.encode(Build.MODEL, "utf-8")));
			pairs.add(new BasicNameValuePair(PARAM_DEVICE_DISPLAY, URLEncoder.encode(Build.DISPLAY, "utf-8")));

			// Stubs for game's identity
			pairs.add(new BasicNameValuePair(PARAM_GAME_UNIQUE_ID, om.getUniqueApplicationId()));
			// Appending "" turns numbers and booleans into their text form, for example true
			// becomes "true".
			pairs.add(new BasicNameValuePair(PARAM_GAME_FIRSTLAUNCH, om.getFirstLaunchDate() + ""));
			pairs.add(new BasicNameValuePair(PARAM_GAME_VERSION, context.getString(R.string.app_version)));

			// Stubs for game's progression
			pairs.add(new BasicNameValuePair(PARAM_GAME_PROGRESS_EASY, lm.getProgress(LevelManager.LevelDifficulty.EASY) + ""));
			pairs.add(new BasicNameValuePair(PARAM_GAME_PROGRESS_NORMAL, lm.getProgress(LevelManager.LevelDifficulty.NORMAL) + ""));
			pairs.add(new BasicNameValuePair(PARAM_GAME_PROGRESS_HARD, lm.getProgress(LevelManager.LevelDifficulty.HARD) + ""));

			pairs.add(new BasicNameValuePair(PARAM_GAME_RANDOM_EASY, om.getRandomCount(LevelManager.LevelDifficulty.EASY) + ""));
			pairs.add(new BasicNameValuePair(PARAM_GAME_RANDOM_NORMAL, om.getRandomCount(LevelManager.LevelDifficulty.NORMAL) + ""));
			pairs.add(new BasicNameValuePair(PARAM_GAME_RANDOM_HARD, om.getRandomCount(LevelManager.LevelDifficulty.HARD) + ""));

			pairs.add(new BasicNameValuePair(PARAM_GAME_CHEATER_LEVEL, om.hasCheatedLevel() + ""));
			pairs.add(new BasicNameValuePair(PARAM_GAME_CHEATER_SOLUTION, om.hasCheatedSolution() + ""));

			// Stubs for game configuration
			pairs.add(new BasicNameValuePair(PARAM_GAME_LOWPERF, "false"));
			pairs.add(new BasicNameValuePair(PARAM_GAME_FULLSCREEN, "true"));
			pairs.add(new BasicNameValuePair(PARAM_GAME_CHARAC, om.getCharac()));
			pairs.add(new BasicNameValuePair(PARAM_GAME_SOUND, om.getSound() + ""));
			pairs.add(new BasicNameValuePair(PARAM_GAME_MUSIC, om.getMusic() + ""));

			// Building the UrlEncoded entity

			UrlEncodedFormEntity entity;
			// Joins the pairs into a name=value&name=value body in the order they were added.
			entity = new UrlEncodedFormEntity(pairs);

			httppost = new HttpPost(REQ_URL);

			httppost.setHeader(REQ_USERAGENT_NAME, REQ_USERAGENT_VALUE);
			httppost.setHeader(REQ_CONTENTTYPE_NAME, REQ_CONTENTTYPE_VALUE);
			// The charset goes in its own header rather than as a parameter of content-type.
			httppost.setHeader(REQ_CHARSET_NAME, REQ_CHARSET_VALUE);

			httppost.setEntity(entity);

			// Declared final above, so the anonymous thread below can capture it together with the
			// request.
			httpclient = new DefaultHttpClient();

			Thread sender = new Thread() {
				@Override
				public void run() {
					try {
						// Execute HTTP Post Request
						HttpResponse response = httpclient.execute(httppost);
						InputStream is = response.getEntity().getContent();
						is.toString();

					} catch (Exception e) {
						// Errors from the background send are only logged; send() has already
						// returned by then.
						Log.w(TAG, "error while trying to send stats : " + e.getMessage());
					}
				}
			};
			sender.start();

		} catch (Exception e) {
			// Catches failures while building the request, such as an UnsupportedEncodingException
			// from URLEncoder, a missing string resource or a missing manager; no thread is
			// started in those cases.
			Log.w(TAG, "error while trying to send stats : " + e.getMessage());
		}

	}
}
