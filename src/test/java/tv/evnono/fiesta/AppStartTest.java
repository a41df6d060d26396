package tv.evnono.fiesta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.LayoutInflater;
import android.view.View;

import org.junit.Test;

import tv.evnono.fiesta.config.R;
import tv.evnono.fiesta.data.PropsCache;

public class AppStartTest extends AppTestBase {

    @Test
    public void layoutsInflateThroughTheGeneratedResourceTable() {
        View view = LayoutInflater.from(app).inflate(R.layout.activity_login, null);
        assertEquals(tv.evnono.fiesta.res.R.layout.activity_login, tv.evnono.fiesta.config.R.layout.activity_login);
        assertTrue(view.findViewById(R.id.login_submit) != null);
    }

    @Test
    public void startUpFetchesTheConfigurationIntoTheCache() throws Exception {
        waitFor(() -> !PropsCache.getInstance().getItemsByType(1).isEmpty()
                && !PropsCache.getInstance().getAmtTransByType(1).isEmpty());
        assertFalse(PropsCache.getInstance().getItemsByType(1).isEmpty());
    }
}
