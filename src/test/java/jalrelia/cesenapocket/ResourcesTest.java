/*
 * Checks that R agrees with the packed resources: each R field whose id the app's Resources knows
 * must carry the name package:type/field.
 */
package jalrelia.cesenapocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

	/** Each packed resource has the id that the hand-written R gives it. */
	@Test
	public void packedResourcesKeepTheirRIds() throws Exception {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		int packed = 0;
		for (Class<?> type : R.class.getClasses())
			for (Field f : type.getFields()) {
				String name;
				try {
					name = res.getResourceName(f.getInt(null));
				} catch (Resources.NotFoundException e) {
					// Ids with no packed resource are skipped rather than failed.
					continue;
				}
				assertEquals("jalrelia.cesenapocket:" + type.getSimpleName() + "/" + f.getName(), name);
				packed++;
			}
		// More than 100 matches, so a run where hardly any id resolves cannot pass.
		assertTrue(packed > 100);
	}
}
