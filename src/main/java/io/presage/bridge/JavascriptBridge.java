package io.presage.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.webkit.JavascriptInterface;

import io.presage.actions.ActionException;
import io.presage.actions.ActionRegistry;
import io.presage.actions.NewAction;
import io.presage.deserializers.GsonFactory;
import io.presage.helper.DeviceIdentifier;
import io.presage.helper.Permissions;

import java.util.Locale;

public class JavascriptBridge {

	private Context context;
	private Permissions permissions;

	public JavascriptBridge(Context context, Permissions permissions) {
		this.context = context;
		this.permissions = permissions;
	}

	@JavascriptInterface
	public String getVersion() {
		return "2.0.1";
	}

	@JavascriptInterface
	public void execute(String action, String data) throws ActionException {

		ActionRegistry.ActionEntry registeredAction = ActionRegistry
				.getInstance().findEntry(action);

		// An unknown action name throws instead of returning, so no action runs.
		if (registeredAction == null) {
			throw new IllegalArgumentException("Action " + action
					+ " does not exist.");
		}

		// data is JSON read into the registered action class; a new Gson is built on every call
		// with this context and permissions.
		NewAction instance = GsonFactory.createGson(this.context, this.permissions)
				.deserialize(data, registeredAction.getActionClass());
		instance.execute();
	}

	@JavascriptInterface
	public String getLocale() {

		StringBuilder b = new StringBuilder();
		
		try {
			Locale locale = this.context.getResources().getConfiguration().locale;
			
			String language = locale.getLanguage();
			// Only two-letter codes are kept: "en" with "US" gives "en_US", "en" with a
			// three-letter country gives "en".
			if (language.length() == 2) {
				b.append(language);
				
				String country = locale.getCountry();
				if (country.length() == 2) {
					b.append("_");
					b.append(country);
				}
				
			} else {
				b.append("en");
			}
			
		} catch (Exception e) {
			// A failure after the language was appended keeps that partial value.
			if (b.length() == 0) {
				b.append("en");
			}
		}
		
		return b.toString();
	}

	@JavascriptInterface
	public String getOrientation() {
		String orientation;
		switch (this.context.getResources().getConfiguration().orientation) {
		case Configuration.ORIENTATION_LANDSCAPE:
			orientation = "landscape";
			break;
		case Configuration.ORIENTATION_PORTRAIT:
			orientation = "portrait";
			break;
		default:
			orientation = "unknown";
			break;
		}
		return orientation;
	}

	@JavascriptInterface
	public void forceOrientation(String orientation) {

		// Any value other than "landscape" results in portrait.
		int newOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

		if (orientation.equals("landscape")) {
			newOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		} else if (orientation.equals("portrait")) {
			newOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

		}
		
		// The cached configuration is updated first so getOrientation returns the new value at
		// once; the cast requires an Activity context.
		this.context.getResources().getConfiguration().orientation = newOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
				? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
		((Activity) this.context).setRequestedOrientation(newOrientation);

	}

	@JavascriptInterface
	public boolean checkPermission(int permission) {
		return DeviceIdentifier.hasPermission(this.context, permission);
	}

	@JavascriptInterface
	public boolean resolveIntent(String intent) {
		PackageManager packageManager = context.getPackageManager();

		boolean canResolveIntent = false;
		// A null or unparsable intent URI yields false.
		try {
			if (intent != null && packageManager != null) {
				if (packageManager.resolveActivity(Intent.parseUri(intent, 0),
						PackageManager.MATCH_DEFAULT_ONLY) != null) {
					canResolveIntent = true;
				}
			}
		} catch (Exception e) {
		}
		return canResolveIntent;
	}
}
