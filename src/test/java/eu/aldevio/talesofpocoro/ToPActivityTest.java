package eu.aldevio.talesofpocoro;

import static org.junit.Assert.assertSame;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ToPActivityTest {

	@Before
	public void reset() throws Exception {
		Singletons.reset();
	}

	@Test
	public void createSetsTheMainLayoutWithItsEngineView() {
		ToPActivity activity = Robolectric.buildActivity(ToPActivity.class).create().get();

		ToPView view = (ToPView) activity.findViewById(R.id.engine);
		assertSame(view, activity.getView());
		assertSame(activity, view.getActivity());
		assertSame(view.getParent(), activity.findViewById(R.id.base));
	}
}
