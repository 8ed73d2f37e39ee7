/*
 * Wraps a Retrofit RestAdapter built from the Api interface behind static methods, each of which
 * passes a failure string id and a lambda to call. call sends the request on the calling thread
 * and turns every outcome into a RestResult: a network error, an HTTP error with an optional
 * envelope code, an envelope with result false, or the entity and list of a success. The shared
 * state is two volatile statics: sApi, set by init, and sToken, which the interceptor reads on
 * every request, so setToken applies from the next call.
 */
package com.quarator.emr.android.common.rest;

import java.util.ArrayList;
import java.util.List;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.GET;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Part;
import retrofit.http.Path;
import retrofit.http.Query;
import retrofit.mime.TypedFile;
import android.content.Context;

import com.quarator.emr.android.common.R;
import com.quarator.emr.android.common.data.sync.SyncChanges;
import com.quarator.emr.android.common.data.sync.SyncItem;
import com.quarator.emr.android.common.entity.AppVersion;
import com.quarator.emr.android.common.entity.AvatarImageUrl;
import com.quarator.emr.android.common.entity.DoctorPatient;
import com.quarator.emr.android.common.entity.Feedback;
import com.quarator.emr.android.common.entity.InstantMessage;
import com.quarator.emr.android.common.entity.Knowledge;
import com.quarator.emr.android.common.entity.LoginResult;
import com.quarator.emr.android.common.entity.NotificationTask;
import com.quarator.emr.android.common.entity.PatientFull;
import com.quarator.emr.android.common.entity.PatientLatestData;
import com.quarator.emr.android.common.entity.PinGeneration;
import com.quarator.emr.android.common.entity.PushNotificationInfo;
import com.quarator.emr.android.common.entity.Result;
import com.quarator.emr.android.common.entity.User;
import com.quarator.emr.android.common.entity.UserAudit;
import com.quarator.emr.android.common.entity.UserAuditResult;

/**
 * Synchronous client of the record system's server. Call off the UI thread. Every call returns a
 * RestResult, never null.
 *
 * Set-up: RestClient.init(context) once (the application does it), which reads the server's base
 * address from the string resource "server_url"; RestClient.setToken(sessionId) whenever the
 * session changes (null when logged out).
 *
 * Protocol: JSON over HTTP, UTF-8, field names as in the entity classes (common.entity).
 *   Request header  X-Session-Id: token (left out while there is none). Every route but
 *                   login, users (register), pins and a password reset with a pin needs it;
 *                   without a valid one the server answers HTTP 401.
 *   Answer (always) {"result":true|false, "code":0|N, "msg":"text",
 *                    "entity":{..}|null, "list":[..]|null}
 *   result=false carries an error code N (1001.., 2001.., 6010..; 401 for no session); the app
 *   shows string rest_error_code_N, or the call's own *_fail string for a code it does not know.
 *   An unreachable server gives network_fail.
 *   Ids are numbers, times epoch ms unless said otherwise. Lists are newest first unless said otherwise.
 *   Multipart parts: an entity part is JSON (application/json), a file part its file.
 *
 * Routes (relative to server_url; params in {} are path, after ? are query):
 *   POST   /api/login                   body User.LoginUser {username,password}  -> entity LoginResult {id,sessionId,chatPassword}
 *   POST   /api/users                   body User.RegisterUser {cellphone,password,verifyCode} -> entity Result {}
 *   POST   /api/pins                    body PinGeneration {cellphone,resetPassword} -> entity User.Pin {}; sends an SMS code
 *   PUT    /api/users/password          body User.UserSecure {id,cellphone,newPassword,oldPassword,pin,email} -> entity Result
 *                                        two forms: change (session; id, oldPassword, newPassword) or reset
 *                                        (no session needed; cellphone, pin from pins with resetPassword=true, newPassword)
 *   GET    /api/audit                   -> entity UserAuditResult {audit_state 0..3,info} of the session's user
 *   POST   /api/audit                   multipart audit=UserAudit, photo=image/jpeg -> entity Result
 *   GET    /api/users/{id}/profile      -> entity User.UserProfileFull
 *   PUT    /api/users/{id}/profile      body User.UserProfileFull -> nothing
 *   POST   /api/avatar                  multipart file=image/jpeg -> entity AvatarImageUrl {url}; becomes the profile's avatarUrl
 *   GET    /api/version/android?versionCode=N  -> entity AppVersion {versionCode,versionName,url}, the latest release
 *   POST   /api/feedbacks               body Feedback -> nothing
 *   POST   /api/push                    body PushNotificationInfo -> nothing
 *   GET    /api/follows?since=T         -> list DoctorPatient (with patientInfo) changed after T, oldest first
 *   PUT    /api/follows/{id}            body DoctorPatient (state 2 accept, 3 refuse) -> nothing
 *   DELETE /api/follows/{id}            -> nothing; the doctor stops following
 *   GET    /api/patients/{id}           -> entity PatientFull
 *   GET    /api/patients/{id}/data?since=T -> entity PatientLatestData changed after T
 *   POST   /api/messages                multipart message=InstantMessage [, file=image/jpeg] -> entity InstantMessage as stored (id,createTime,docUrl)
 *   DELETE /api/messages/{id}           -> nothing
 *   GET    /api/messages?with=U&before=T&count=N -> list InstantMessage between the session's user and U created
 *                                        before T (T=0: the newest), at most N
 *   GET    /api/messages?with=U&after=T&count=N  -> the same, created after T
 *   POST   /api/tasks                   body NotificationTask -> nothing; the server sends the reminder
 *   DELETE /api/tasks/{id}              -> nothing; the task is cancelled (it stays in the history)
 *   GET    /api/tasks?to=S&offset=O&rows=N -> list NotificationTask sent to S ("public"+patient id), rows O..O+N-1
 *   GET    /api/sync?since=T            -> entity SyncChanges {syncTime, items}: the session doctor's own patients
 *                                        (providerId = the doctor), their records and documents, and his own
 *                                        events (category 30) that were created, changed or deleted after T;
 *                                        items oldest first, a parent before its children; syncTime = the
 *                                        server's time of the answer, the T of the next call
 *   POST   /api/sync                    multipart item=SyncItem [, file=the document's image or recording]
 *                                        item.id 0: create the row; item.deleted: delete it with its children
 *                                        (a row already gone counts as deleted) -> nothing; otherwise replace
 *                                        it. Create and replace -> entity SyncItem, the row as now stored (its
 *                                        id; a document's docUrl and iconUrl). A file comes only with a new
 *                                        document.
 *   GET    /api/events/public           -> list SyncItem of type "event": the public meetings (category 20)
 *   GET    /api/knowledge/articles?category=C  -> list Knowledge of category C, newest first
 *   GET    /api/knowledge/headlines?category=C -> list Knowledge: category C's headline slides, in order
 *   SyncItem (common.data.sync): {type "patient"|"record"|"document"|"event", id (server id),
 *   patientId (of a record or document), recordId (of a document), deleted, and the entity named by
 *   type: patient (PatientFull, its id set), record (Record), document (Document) or event
 *   (CalendarEvent)}.
 */
public class RestClient {

	/**
	 * Must match the header name the server reads; otherwise every route that needs a session gets
	 * HTTP 401.
	 */
	private static final String SESSION_HEADER = "X-Session-Id";

	/**
	 * Null until init runs, and call then answers network_fail instead of throwing. It is volatile
	 * so that an init on one thread is seen by calls on worker threads.
	 */
	private static volatile Api sApi;
	/**
	 * volatile so that a setToken on the UI thread is seen by the next request built on any worker
	 * thread.
	 */
	private static volatile String sToken;

	/** Reads the server address from the string resource "server_url". */
	public static void init(Context context) {
		// Looks the resource up by name at run time and gets 0 when no string named server_url
		// exists in this package.
		int id = context.getResources().getIdentifier("server_url", "string",
				context.getPackageName());
		if (id == 0) {
			// Fails at start-up with a clear message rather than at a later resource lookup.
			throw new IllegalStateException("string resource server_url is missing");
		}
		// Each init builds a new adapter and replaces sApi; calls already running keep the old
		// one, because call copies sApi into a local.
		sApi = new RestAdapter.Builder()
				.setEndpoint(context.getString(id))
				.setRequestInterceptor(new RequestInterceptor() {
					@Override
					public void intercept(RequestFacade request) {
						// Reads the volatile once, so the null check and the header use the same
						// value even if setToken runs meanwhile.
						String token = sToken;
						// No header is sent while logged out; login, register, pins and a reset
						// with a pin do not need one.
						if (token != null) {
							request.addHeader(SESSION_HEADER, token);
						}
					}
				})
				.build()
				.create(Api.class);
	}

	/** The current session's token, sent with every call; null when nobody is logged in. */
	public static void setToken(String token) {
		// Takes effect on the next request built; a request already built keeps the header it got.
		sToken = token;
	}

	public static RestResult login(User.LoginUser user) {
		// Each public method pairs one Api route with the string shown for a failure that has no
		// known code. The lambda runs inside call, so all routes share its error handling. On
		// success the LoginResult is the answer's entity.
		return call(R.string.login_fail, api -> api.login(user));
	}

	public static RestResult registerUser(User.RegisterUser user) {
		return call(R.string.register_fail, api -> api.registerUser(user));
	}

	public static RestResult getPin(PinGeneration pin) {
		return call(R.string.get_pin_fail, api -> api.getPin(pin));
	}

	/**
	 * Serves both forms of PUT /api/users/password; which fields of user are filled decides which
	 * form the server applies.
	 */
	public static RestResult changePasswordWithOldpassword(User.UserSecure user) {
		return call(R.string.changepwd_fail, api -> api.changePassword(user));
	}

	public static RestResult getUserAuditState() {
		return call(R.string.get_fail, api -> api.getUserAuditState());
	}

	public static RestResult createUserAuditApplication(UserAudit audit, TypedFile photo) {
		return call(R.string.operate_fail, api -> api.createUserAuditApplication(audit, photo));
	}

	public static RestResult getUserProfileFullById(long userId) {
		return call(R.string.get_user_profile_fail, api -> api.getUserProfileFull(userId));
	}

	public static RestResult updateUserProfileFullById(User.UserProfileFull profile) {
		// The path id comes from profile.id, so a profile with id 0 is sent to
		// /api/users/0/profile.
		return call(R.string.update_user_profile_fail,
				api -> api.updateUserProfileFull(profile.id, profile));
	}

	public static RestResult uploadAvatarImage(TypedFile image) {
		return call(R.string.operate_fail, api -> api.uploadAvatarImage(image));
	}

	public static RestResult getLatestAndroidAppVersion(int versionCode) {
		return call(R.string.get_fail, api -> api.getLatestAndroidAppVersion(versionCode));
	}

	public static RestResult createFeedback(Feedback feedback) {
		return call(R.string.operate_fail, api -> api.createFeedback(feedback));
	}

	public static RestResult pushNotificationRegister(PushNotificationInfo info) {
		return call(R.string.operate_fail, api -> api.pushNotificationRegister(info));
	}

	public static RestResult getLatestPatients(long lastFetchTime) {
		// lastFetchTime is sent as since. This list comes oldest first, unlike most routes.
		return call(R.string.get_fail, api -> api.getLatestPatients(lastFetchTime));
	}

	public static RestResult confirmFollow(DoctorPatient doctorPatient) {
		// The path id comes from doctorPatient.getId(), and the same object is the body; its state
		// (2 accept, 3 refuse) decides the outcome.
		return call(R.string.operate_fail,
				api -> api.confirmFollow(doctorPatient.getId(), doctorPatient));
	}

	public static RestResult deleteFollow(long doctorPatientId) {
		return call(R.string.delete_fail, api -> api.deleteFollow(doctorPatientId));
	}

	public static RestResult getPatientProfileById(long patientId) {
		return call(R.string.get_patient_fail, api -> api.getPatientProfile(patientId));
	}

	public static RestResult getAllData(long patientId, long lastSyncTime) {
		// lastSyncTime becomes since; the answer's lastFetchTime is the value to pass next time.
		return call(R.string.get_fail, api -> api.getAllData(patientId, lastSyncTime));
	}

	/** Sends a message; file is its image, or null for a text message. */
	public static RestResult sendInstantMessage(InstantMessage message, TypedFile file) {
		return call(R.string.operate_fail, api -> api.sendInstantMessage(message, file));
	}

	public static RestResult deleteInstantMessage(long messageId) {
		return call(R.string.delete_fail, api -> api.deleteInstantMessage(messageId));
	}

	/** At most count messages with the other user created before beforeTime (0: the newest). */
	public static RestResult getOldPagedInstantMessageList(long otherUserId, long beforeTime,
			long count) {
		// after is passed as null and Retrofit leaves null query values out, so only before
		// reaches the server; beforeTime 0 asks for the newest page.
		return call(R.string.get_fail,
				api -> api.getInstantMessageList(otherUserId, beforeTime, null, count));
	}

	/** At most count messages with the other user created after afterTime. */
	public static RestResult getNewPagedInstantMessageList(long otherUserId, long afterTime,
			long count) {
		// The mirror of the older-page call: before is null, so only after is sent, for example
		// the createTime of the newest message shown, to fetch what arrived since.
		return call(R.string.get_fail,
				api -> api.getInstantMessageList(otherUserId, null, afterTime, count));
	}

	public static RestResult createNotificationTask(NotificationTask task) {
		return call(R.string.operate_fail, api -> api.createNotificationTask(task));
	}

	public static RestResult cancelNotificationTask(long taskId) {
		return call(R.string.operate_fail, api -> api.cancelNotificationTask(taskId));
	}

	public static RestResult getNotificationTaskList(String to, long offset, long rows) {
		// offset and rows page through the list: offset 20 with rows 10 asks for rows 20 to 29.
		return call(R.string.get_fail, api -> api.getNotificationTaskList(to, offset, rows));
	}

	/** The doctor's rows changed on the server after lastSyncTime: entity SyncChanges. */
	public static RestResult getSyncData(long lastSyncTime) {
		// Pass the syncTime of the previous answer. Items come oldest first with parents before
		// children, so applying them in order never meets a child before its parent.
		return call(R.string.get_fail, api -> api.getSyncData(lastSyncTime));
	}

	/** Creates, replaces or deletes one row; file is a new document's file, or null. */
	public static RestResult uploadSyncItem(SyncItem item, TypedFile file) {
		// For a create or replace, the entity is the row as stored, with its server id; a delete
		// answers with no entity.
		return call(R.string.save_fail, api -> api.uploadSyncItem(item, file));
	}

	public static RestResult getPublicCalendarEvents() {
		return call(R.string.get_fail, api -> api.getPublicCalendarEvents());
	}

	public static RestResult getArticles(int category) {
		return call(R.string.get_fail, api -> api.getArticles(category));
	}

	public static RestResult getHeadlines(int category) {
		return call(R.string.get_fail, api -> api.getHeadlines(category));
	}

	/**
	 * Sends one request and turns its answer into a RestResult. failMsgID describes a failure
	 * that carries no known error code.
	 */
	private static <T> RestResult call(int failMsgID, Request<T> request) {
		// Copies the volatile once, so an init on another thread cannot swap the Api between the
		// check and the send.
		Api api = sApi;
		if (api == null) {
			// Before init there is no adapter, and the caller sees the same message as for an
			// unreachable server.
			return new RestResult(R.string.network_fail);
		}
		Answer<T> answer;
		try {
			// Runs synchronously on the caller's thread. Retrofit's synchronous methods report
			// transport, HTTP status and conversion failures by throwing RetrofitError.
			answer = request.send(api);
		} catch (RetrofitError e) {
			switch (e.getKind()) {
			// An IOException while talking to the server.
			case NETWORK:
				return new RestResult(R.string.network_fail);
			case HTTP:
				// Starts from the HTTP status, so an error page that is not JSON, for example
				// status 401, still maps to rest_error_code_401 when that string exists.
				int code = e.getResponse().getStatus();
				try {
					// When the error body parses as the envelope with a nonzero code, that code
					// wins: status 400 with code 2001 looks up rest_error_code_2001.
					Answer<?> body = (Answer<?>) e.getBodyAs(Answer.class);
					if (body != null && body.code != 0) {
						code = body.code;
					}
				} catch (RuntimeException notAnAnswer) {
					// keep the HTTP status
				}
				// An unknown code, such as status 500 with no rest_error_code_500 string, falls
				// back to failMsgID.
				return new RestResult(messageOf(code, failMsgID));
			default:
				// CONVERSION errors (an answer that does not parse) and UNEXPECTED errors carry no
				// code, so the call's own message is shown.
				return new RestResult(failMsgID);
			}
		}
		// A null answer has no result to read, so it counts as a failure with the call's own
		// message.
		if (answer == null) {
			return new RestResult(failMsgID);
		}
		// result=false arrives with a success status, and its code picks the message the same way
		// as for an HTTP error.
		if (!answer.result) {
			return new RestResult(messageOf(answer.code, failMsgID));
		}
		// A missing list becomes an empty one so callers can iterate without a null check. entity
		// may still be null, as it is for routes that answer with nothing.
		return new RestResult(answer.entity,
				answer.list != null ? answer.list : new ArrayList<T>());
	}

	/** The string rest_error_code_N for error code N, or failMsgID when there is none. */
	private static int messageOf(int code, int failMsgID) {
		try {
			// Finds the generated field by name at run time: code 1001 reads
			// R.string.rest_error_code_1001, and getInt(null) works because R fields are static.
			// Supporting a new code needs only a string with that name.
			return R.string.class.getField("rest_error_code_" + code).getInt(null);
		} catch (NoSuchFieldException | IllegalAccessException e) {
			return failMsgID;
		}
	}

	/** The envelope of every answer. */
	private static class Answer<T> {
		/**
		 * Deserialized by field name from the JSON envelope. T is the entity type, and on list
		 * routes it is also the element type of list.
		 */
		boolean result;
		int code;
		String msg;
		T entity;
		List<T> list;
	}

	/**
	 * Lets each public method hand call a lambda, so the Api method runs inside call's try and any
	 * RetrofitError is caught there.
	 */
	private interface Request<T> {
		Answer<T> send(Api api);
	}

	/**
	 * Retrofit builds the implementation from these annotations in init; each return type tells it
	 * how to parse the envelope.
	 */
	private interface Api {

		@POST("/api/login")
		Answer<LoginResult> login(@Body User.LoginUser user);

		@POST("/api/users")
		Answer<Result> registerUser(@Body User.RegisterUser user);

		@POST("/api/pins")
		Answer<User.Pin> getPin(@Body PinGeneration pin);

		@PUT("/api/users/password")
		Answer<Result> changePassword(@Body User.UserSecure user);

		@GET("/api/audit")
		Answer<UserAuditResult> getUserAuditState();

		@Multipart
		@POST("/api/audit")
		Answer<Result> createUserAuditApplication(@Part("audit") UserAudit audit,
				@Part("photo") TypedFile photo);

		@GET("/api/users/{id}/profile")
		Answer<User.UserProfileFull> getUserProfileFull(@Path("id") long userId);

		@PUT("/api/users/{id}/profile")
		Answer<Object> updateUserProfileFull(@Path("id") long userId,
				@Body User.UserProfileFull profile);

		@Multipart
		@POST("/api/avatar")
		Answer<AvatarImageUrl> uploadAvatarImage(@Part("file") TypedFile image);

		@GET("/api/version/android")
		Answer<AppVersion> getLatestAndroidAppVersion(@Query("versionCode") int versionCode);

		@POST("/api/feedbacks")
		Answer<Object> createFeedback(@Body Feedback feedback);

		@POST("/api/push")
		Answer<Object> pushNotificationRegister(@Body PushNotificationInfo info);

		/**
		 * A list route: entity stays null and list holds the DoctorPatient rows.
		 */
		@GET("/api/follows")
		Answer<DoctorPatient> getLatestPatients(@Query("since") long since);

		@PUT("/api/follows/{id}")
		Answer<Object> confirmFollow(@Path("id") long id, @Body DoctorPatient doctorPatient);

		@DELETE("/api/follows/{id}")
		Answer<Object> deleteFollow(@Path("id") long id);

		@GET("/api/patients/{id}")
		Answer<PatientFull> getPatientProfile(@Path("id") long id);

		@GET("/api/patients/{id}/data")
		Answer<PatientLatestData> getAllData(@Path("id") long id, @Query("since") long since);

		@Multipart
		@POST("/api/messages")
		Answer<InstantMessage> sendInstantMessage(@Part("message") InstantMessage message,
				@Part("file") TypedFile file);

		@DELETE("/api/messages/{id}")
		Answer<Object> deleteInstantMessage(@Path("id") long id);

		/**
		 * before and after are boxed Long, so the wrappers can pass null and leave one of them out
		 * of the query.
		 */
		@GET("/api/messages")
		Answer<InstantMessage> getInstantMessageList(@Query("with") long otherUserId,
				@Query("before") Long before, @Query("after") Long after,
				@Query("count") long count);

		@POST("/api/tasks")
		Answer<Object> createNotificationTask(@Body NotificationTask task);

		@DELETE("/api/tasks/{id}")
		Answer<Object> cancelNotificationTask(@Path("id") long id);

		@GET("/api/tasks")
		Answer<NotificationTask> getNotificationTaskList(@Query("to") String to,
				@Query("offset") long offset, @Query("rows") long rows);

		@GET("/api/sync")
		Answer<SyncChanges> getSyncData(@Query("since") long since);

		/**
		 * item is always sent; file goes only with a new document and is null otherwise.
		 */
		@Multipart
		@POST("/api/sync")
		Answer<SyncItem> uploadSyncItem(@Part("item") SyncItem item, @Part("file") TypedFile file);

		/**
		 * Typed as SyncItem rather than CalendarEvent, so public events come wrapped like synced
		 * ones, with type "event".
		 */
		@GET("/api/events/public")
		Answer<SyncItem> getPublicCalendarEvents();

		@GET("/api/knowledge/articles")
		Answer<Knowledge> getArticles(@Query("category") int category);

		/**
		 * Headlines keep the server's order, unlike articles, which come newest first.
		 */
		@GET("/api/knowledge/headlines")
		Answer<Knowledge> getHeadlines(@Query("category") int category);
	}
}
