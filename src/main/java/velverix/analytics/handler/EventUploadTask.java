/*
 * Drains the EventStore on a background thread and stops early when the store is empty, no network
 * is reported or the device is not registered. Rows are posted one at a time, and a row is removed
 * only after a JSON reply whose result is success, followed by a 500 ms pause. Any other outcome
 * ends the run and leaves the row for a later task.
 */
package velverix.analytics.handler;

import android.os.AsyncTask;

import org.json.JSONObject;

import velverix.activitysdk.Api;
import velverix.context.utility.AppUtils;
import velverix.http.HttpRequester;

class EventUploadTask extends AsyncTask<Void, Void, Void> {
	final AnalyticsSender analytics;

	EventUploadTask(AnalyticsSender analytics) {
		this.analytics = analytics;
	}

	@Override
	protected Void doInBackground(Void... params) {
		if (analytics.store.isEmpty()) {
			return null;
		}
		uploadEvents();
		return null;
	}

	@Override
	protected void onPostExecute(Void unused) {
		// Clearing the flag here lets the next startUploadTask launch a new run, and it happens
		// after every return from doInBackground.
		AnalyticsSender.uploading = false;
	}

	private void uploadEvents() {
		try {
			try {
				boolean isOnline = AppUtils
						.isNetworkAvailable(AnalyticsManager.context);
				if (!isOnline) {
					return;
				}
				if (!Api.isDeviceRegistered(AnalyticsManager.context)) {
					return;
				}
			} catch (Exception e) {
			}
			String[] entry;
			while (true) {
				try {
					// entry[0] is the row id used for removal and entry[1] the stored query, and a
					// null query ends the run.
					entry = analytics.store.nextEvent();
					String eventId = entry[0];
					String query = entry[1];
					if (query == null) {
						return;
					}
					String endpoint = "";
					if (query.contains("events=")) {
						endpoint = endpoint + "https://analytics.example/i/V1/events?";
					}
					HttpRequester requester = null;
					String resp = "";
					try {
						requester = new HttpRequester(
								AnalyticsManager.context);
						resp = requester.fetchText(endpoint,
								query, false);
					} catch (InternalError ex) {
					} catch (Exception e) {
					}
					// A failed request or a status other than 200 ends the run and keeps the row.
					if (requester == null
							|| requester.getStatusCode() != 200) {
						return;
					}
					try {
						final JSONObject jObject = new JSONObject(
								resp);
						if (jObject != null) {
							if (jObject.keys().hasNext()) {
								String result = jObject
										.optString("result");
								if (result != null
										&& result.length() > 0) {
									if (result
											.equalsIgnoreCase("success")) {
										analytics.store
												.removeEvent(eventId);
										try {
											Thread.sleep(500);
										} catch (InternalError ex) {
										} catch (Exception e) {
										}
										continue;
									}
								}
								// Any response other than success stops the upload
								return;
							}
						}
					} catch (InternalError ex) {
					} catch (Exception e) {
					}
					// An empty object or a reply that is not JSON stops the upload too.
					return;
				} catch (InternalError ex) {
					return;
				} catch (Exception e) {
					return;
				}
			}
		} catch (InternalError ex) {
		} catch (Exception e) {
		}
	}
}
