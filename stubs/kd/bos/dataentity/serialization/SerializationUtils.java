// Stand-in for the platform's JSON serialization, over Jackson.
package kd.bos.dataentity.serialization;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

/**
 * Unknown JSON properties are skipped, and any Jackson failure comes back as a KDException with
 * the cause kept.
 */
public class SerializationUtils {

	private static final ObjectMapper mapper = new ObjectMapper()
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	public static String toJsonString(Object value) {
		try {
			return mapper.writeValueAsString(value);
		} catch (Exception e) {
			throw new KDException(e, BosErrorCode.bOS, e.getMessage());
		}
	}

	public static <T> T fromJsonString(String json, Class<T> type) {
		try {
			return mapper.readValue(json, type);
		} catch (Exception e) {
			throw new KDException(e, BosErrorCode.bOS, e.getMessage());
		}
	}

	/**
	 * Reads a JSON array into a list of the given list class.
	 */
	@SuppressWarnings("unchecked")
	public static <T> List<T> fromJsonStringToList(String json, Class<? extends List> listType) {
		return fromJsonString(json, listType);
	}
}
