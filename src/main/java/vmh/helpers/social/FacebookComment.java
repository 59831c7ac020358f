/*
 * Builds one comment from its Graph JSON: id and message, an author account made from the from
 * object, and the creation time parsed with the shared date format. If parsing fails, date stays
 * null.
 */
package vmh.helpers.social;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONObject;

public class FacebookComment {

	private String id;
	private String message;
	private FacebookAccount user;
	private Date date;

	public FacebookComment(Facebook facebook, JSONObject object) {
		id = object.optString("id");
		message = object.optString("message");
		user = new FacebookAccount(facebook, object.optJSONObject("from"));
		try {
			date = Facebook.DATE_FORMAT.parse(object.optString("created_time"));
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	public String getId() {
		return id;
	}

	public String getMessage() {
		return message;
	}

	public FacebookAccount getUser() {
		return user;
	}

	public Date getDate() {
		return date;
	}
}
