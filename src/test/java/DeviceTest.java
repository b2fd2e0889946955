/*
 * Looks up seven emulator buttons by name in a fixed order and compares their key codes with the
 * expected string; a missing or renamed button drops out of names and fails the comparison.
 */
import static org.junit.Assert.assertEquals;

import java.util.Enumeration;

import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;

/** device/device.xml gives the emulator's buttons the Motorola key codes the game reads. */
public class DeviceTest extends GameHarness {
	@Test
	public void buttonsSendMotorolaKeyCodes() throws Exception {
		String names = "";
		String[] wanted = { "UP", "DOWN", "LEFT", "RIGHT", "SELECT", "SOFT1", "SOFT2" };
		for (int i = 0; i < wanted.length; i++)
			for (Enumeration e = DeviceFactory.getDevice().getButtons().elements(); e.hasMoreElements();) {
				J2SEButton b = (J2SEButton) e.nextElement();
				if (b.getName().equals(wanted[i]))
					names += b.getName() + "=" + b.getKeyCode() + " ";
			}
		assertEquals("UP=-1 DOWN=-6 LEFT=-2 RIGHT=-5 SELECT=-20 SOFT1=-21 SOFT2=-22 ", names);
	}
}
