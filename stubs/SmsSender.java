// Stand-in for the unavailable SMS billing SDK (SmsSender). It never sends a
// message and never opens a connection: every send is answered "not sent",
// so nothing is ever charged.

public final class SmsSender {

	// Test switch only: a test sets it to make send() answer "sent" (paid).
	// Nothing in the game, no setting, property or file sets it.
	static boolean paid = false;

	private SmsSender() {
	}

	// Reports at once through the SMS screen's own state: GameCanvas.levelIndex
	// 3 = sent (text 251), 4 = not sent (text 252), then GameCanvas.sendFinished.
	public static void send(String address, String content) {
		boolean sent = paid && address != null && address.startsWith("sms://")
				&& address.length() > "sms://".length() && content != null && content.length() > 0;
		GameCanvas.levelIndex = sent ? 3 : 4;
		GameCanvas.sendFinished = true;
	}
}
