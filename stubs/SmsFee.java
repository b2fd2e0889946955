// Stand-in for the unavailable SMS billing SDK (SmsFee): the fee plan that
// SmsUtil.queryFee works out for one purchase.

public final class SmsFee {

	private final int price;
	private final int index;
	private final int count;
	private final String freeCode;
	private final String description;

	SmsFee(int price, int index, int count, String freeCode, String description) {
		this.price = price;
		this.index = index;
		this.count = count;
		this.freeCode = freeCode;
		this.description = description;
	}

	// Price of one message, in yuan.
	public int getPrice() {
		return price;
	}

	// Option index into the ';'-separated config lists.
	public int getIndex() {
		return index;
	}

	// Number of paid messages.
	public int getCount() {
		return count;
	}

	// Content of the free first message, or null when there is none.
	public String getFreeCode() {
		return freeCode;
	}

	public String getDescription() {
		return description;
	}
}
