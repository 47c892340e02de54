package com.cylevel.tvprogram.o2;

import android.os.Handler;
import android.os.Looper;

import com.cylevel.tvprogram.o2.dto.O2RegistrationDTO;
import com.cylevel.tvprogram.o2.listeners.QuotaReceivedListener;
import com.cylevel.tvprogram.o2.listeners.RecordListReceivedListener;
import com.cylevel.tvprogram.o2.listeners.RecordResponseReceivedListener;
import com.cylevel.tvprogram.o2.listeners.RegistrationResponseReceivedListener;
import com.cylevel.tvprogram.o2.listeners.UserValidationReceivedListener;
import com.cylevel.tvprogram.o2.responses.O2ProgrammeListResponse;
import com.cylevel.tvprogram.o2.responses.O2QuotaResponse;
import com.cylevel.tvprogram.o2.responses.O2RecordResultEnum;
import com.cylevel.tvprogram.o2.responses.O2RegisterResultEnum;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Scanner;

/**
 * Client of the O2 recording service: each request is a form POST to BASE_URL + operation on its own
 * thread; the answer is parsed by O2ResponseParser and handed to the listener on the main thread.
 */
public class O2WebService {

	public static String BASE_URL = "https://o2tv.example/";

	private final Handler handler = new Handler(Looper.getMainLooper());
	private QuotaReceivedListener quotaListener;
	private RecordListReceivedListener recordListListener;
	private RecordListReceivedListener eraseListener;
	private UserValidationReceivedListener userValidationListener;
	private RecordResponseReceivedListener recordResponseListener;
	private RegistrationResponseReceivedListener registrationListener;

	public void setQuotaReceivedListener(QuotaReceivedListener listener) {
		quotaListener = listener;
	}

	public void setRecordListReceivedListener(RecordListReceivedListener listener) {
		recordListListener = listener;
	}

	public void setEraseListener(RecordListReceivedListener listener) {
		eraseListener = listener;
	}

	public void setUserValidationRecievedListener(UserValidationReceivedListener listener) {
		userValidationListener = listener;
	}

	public void setRecordResponseReceivedListener(RecordResponseReceivedListener listener) {
		recordResponseListener = listener;
	}

	public void setRegistrationReponseListener(RegistrationResponseReceivedListener listener) {
		registrationListener = listener;
	}

	public void validateUser(String login, String password) {
		request("validate", "login", login, "password", password);
	}

	public void downloadQuota(String login, String password) {
		request("quota", "login", login, "password", password);
	}

	public void downloadRecordlingList(String login, String password) {
		request("list", "login", login, "password", password);
	}

	public void recordProgramme(String login, String password, String channelName, Date start) {
		request("record", "login", login, "password", password, "channel", channelName, "start", format(start));
	}

	public void eraseRecording(String login, String password, String channelName, Date start) {
		request("erase", "login", login, "password", password, "channel", channelName, "start", format(start));
	}

	public void registerUser(O2RegistrationDTO data) {
		request("register", "login", data.getLogin(), "password", data.getPassword(), "name", data.getName(),
				"surname", data.getSurname(), "phone", data.getPhone(), "email", data.getEmail(),
				"code", data.getActivationCode());
	}

	private static String format(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(date);
	}

	private void request(final String operation, final String... params) {
		new Thread(() -> {
			try {
				String body = post(operation, params);
				handler.post(() -> deliver(operation, null, body));
			} catch (Exception e) {
				handler.post(() -> deliver(operation, e, null));
			}
		}).start();
	}

	private static String post(String operation, String... params) throws IOException {
		StringBuilder form = new StringBuilder();
		for (int i = 0; i < params.length; i += 2)
			form.append(i == 0 ? "" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
		HttpURLConnection connection = (HttpURLConnection) new URL(BASE_URL + operation).openConnection();
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(form.toString().getBytes("UTF-8"));
		}
		try (Scanner in = new Scanner(connection.getInputStream(), "UTF-8")) {
			return in.useDelimiter("\\A").next();
		}
	}

	/** Parses on the main thread, so the parser's shared date format is never used concurrently. */
	private void deliver(String operation, Exception ex, String body) {
		Object result = null;
		if (ex == null) {
			try {
				switch (operation) {
				case "validate": result = O2ResponseParser.parseUserValidation(body); break;
				case "quota": result = O2ResponseParser.parseQuota(body); break;
				case "record": result = O2ResponseParser.parseRecordResponse(body); break;
				case "register": result = O2ResponseParser.parseRegistrationResponse(body); break;
				default: result = O2ResponseParser.parseRecordingList(body);
				}
				if (result == null)
					throw new Exception("response not matched");
			} catch (Exception e) {
				ex = e;
				result = null;
			}
		}
		switch (operation) {
		case "validate": if (userValidationListener != null) userValidationListener.onResult(ex, Boolean.TRUE.equals(result)); break;
		case "quota": if (quotaListener != null) quotaListener.onResult(ex, (O2QuotaResponse) result); break;
		case "record": if (recordResponseListener != null) recordResponseListener.onResult(ex, (O2RecordResultEnum) result); break;
		case "register": if (registrationListener != null) registrationListener.onResult(ex, (O2RegisterResultEnum) result); break;
		case "list": if (recordListListener != null) recordListListener.onResult(ex, (O2ProgrammeListResponse) result); break;
		default: if (eraseListener != null) eraseListener.onResult(ex, (O2ProgrammeListResponse) result);
		}
	}
}
