/* ====== ITEM INFO ====== */

public final class ItemInfo {

    private String name;
    private int level;
    private int value;
    private String description;
    private int cost;

    public final int getValue() {
	return value;
    }

    public final int getLevel() {
	return level;
    }

    public final String getName() {
	return this.name;
    }

    public final String getDescription() {
	return this.description;
    }

    public final int getCost() {
	return this.cost;
    }

    /**
     * Setters store the argument exactly as given, with no range or null check. They are
     * package-private, so only code in the same package can change an item; other code can only
     * read it through the public getters.
     */
    final void setName(String toName) {
	this.name = toName;
    }

    final void setLevel(int toLevel) {
	this.level = toLevel;
    }

    final void setValue(int toValue) {
	this.value = toValue;
    }

    final void setDescription(String toDescription) {
	this.description = toDescription;
    }

    final void setCost(int toCost) {
	this.cost = toCost;
    }


}
