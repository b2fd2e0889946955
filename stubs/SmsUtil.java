// Stand-in for the unavailable SMS billing SDK (SmsUtil). Written from the
// game's calls (GameCanvas.prepareSmsMessage/buildSmsPrompt); it holds a
// small config of its own and never talks to a network or a billing server.

import java.util.Vector;

public final class SmsUtil {

	// "key=value" lines. DJSMSCode*, DJSMSDest*: digit-rotated (see decode),
	// ';'-separated per option; a code is "<command>|<product>".
	// The digit after DJSMSCode/DJSMSDest/DJSMSDesc is the price of one message in yuan.
	private static final String CONFIG =
			"DJSMSCode1=DJ6|AA;DJ6|AB\n"
			+ "DJSMSDest1=40005656;40005657\n"
			+ "DJSMSDesc1=\u4fe1\u606f\u8d391\u5143/\u6761;\u4fe1\u606f\u8d391\u5143/\u6761\uff0c\u901a\u4fe1\u8d39\u53e6\u8ba1\n"
			+ "DJSMSCode2=DJ7|BA;DJ7|BB\n"
			+ "DJSMSDest2=40005756;40005757\n"
			+ "DJSMSDesc2=\u4fe1\u606f\u8d392\u5143/\u6761;\u4fe1\u606f\u8d392\u5143/\u6761\uff0c\u901a\u4fe1\u8d39\u53e6\u8ba1\n"
			+ "DJSMSShortCode2=0;1\n";

	private SmsUtil() {
	}

	public static String loadConfig() {
		return CONFIG;
	}

	// Value of "key=" in a config text, or null when the key is absent.
	public static String getValue(String config, String key) {
		if (config == null || key == null) {
			return null;
		}
		int start = 0;
		while (start < config.length()) {
			int end = config.indexOf('\n', start);
			if (end < 0) {
				end = config.length();
			}
			String line = config.substring(start, end);
			int eq = line.indexOf('=');
			if (eq > 0 && line.substring(0, eq).trim().equals(key)) {
				return line.substring(eq + 1).trim();
			}
			start = end + 1;
		}
		return null;
	}

	// The obfuscation is a rotation of every digit by 5; other characters are kept.
	public static String decode(String s) {
		if (s == null) {
			return null;
		}
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c >= '0' && c <= '9') {
				c = (char) ('0' + (c - '0' + 5) % 10);
			}
			sb.append(c);
		}
		return sb.toString();
	}

	public static String[] split(String s, String sep) {
		Vector parts = new Vector();
		if (s != null) {
			int start = 0;
			int at;
			while (sep.length() > 0 && (at = s.indexOf(sep, start)) >= 0) {
				parts.addElement(s.substring(start, at));
				start = at + sep.length();
			}
			parts.addElement(s.substring(start));
		}
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	// Short form of the ids for short-code channels: gameId and channelId as one base-36 number.
	public static String encodeContent(String gameId, String channelId, String product) {
		return new StringBuffer()
				.append(Integer.toString(Integer.parseInt(gameId + channelId), 36).toUpperCase())
				.append(product).toString();
	}

	// [0] = destination number of the free message, [1] = its content.
	public static String[] getFreeMessage(String gameId, String channelId, String subChannel, String version,
			String totalYuan) {
		int[] option = chooseOption(channelId, totalYuan);
		String dest = split(decode(getValue(CONFIG, "DJSMSDest" + option[0])), ";")[option[1]];
		return new String[] {dest.substring(1),
				new StringBuffer().append("MF").append(gameId).append(channelId).append(subChannel)
						.append(version).append(totalYuan).toString()};
	}

	public static SmsFee queryFee(String gameId, String channelId, String subChannel, String version,
			String totalYuan) {
		int[] option = chooseOption(channelId, totalYuan);
		String freeCode = null;
		if (option[2] > 1) {
			freeCode = getFreeMessage(gameId, channelId, subChannel, version, totalYuan)[1];
		}
		String description = split(getValue(CONFIG, "DJSMSDesc" + option[0]), ";")[option[1]];
		return new SmsFee(option[0], option[1], option[2], freeCode, description);
	}

	// {price of one message, option index, number of paid messages} for a total price:
	// 2-yuan messages when the total is even, else 1-yuan ones; the channel id picks the option.
	private static int[] chooseOption(String channelId, String totalYuan) {
		int total = Integer.parseInt(totalYuan);
		int price = total % 2 == 0 ? 2 : 1;
		int options = split(getValue(CONFIG, "DJSMSCode" + price), ";").length;
		return new int[] {price, Integer.parseInt(channelId) % options, total / price};
	}
}
