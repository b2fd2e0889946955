import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TitleTest extends GameHarness {
	@Test
	public void bootReachesTitleMenu() throws Exception {
		assertTrue("title menu", waitState(6, 20000));
	}
}
