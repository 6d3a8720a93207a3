/*
 * Hosts the game's engine view and ties it to the Android lifecycle. Creation inflates the layout,
 * links the ToPView found in it with this activity, hands it to the base class and creates the
 * options singleton from the view's context before the base setup runs. Pausing releases sound and
 * music, and a configuration change re-fetches the view and marks its size as changed.
 */
package eu.aldevio.talesofpocoro;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import eu.aldevio.engine.base.BaseActivity;
import eu.aldevio.engine.sound.SoundMusicManager;
import eu.aldevio.talesofpocoro.component.OptionsManager;

public class ToPActivity extends BaseActivity {
    
    /** Activity Tag. */
    @SuppressWarnings("unused")
    private static final String TAG = "ToPActivity";
    
    /*******************************************************************************************
     * Android Methods
     ******************************************************************************************/

    /**
     * Initializes the activity: sets up the layout, the engine view and the options.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        
        // Initialize Activity.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The title-less window feature above must be requested before this content is set.
        setContentView(R.layout.main);
        ToPView topView = (ToPView) findViewById(R.id.engine);
        
        topView.setActivity(this);
        setView(topView);
        
        OptionsManager.getInstance(topView.getContext());
        
        // Full screen, without title bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public ToPView getView() {
        // The cast holds because both setView calls here pass a ToPView.
        return (ToPView) super.getView();
    }
    
    @Override
    protected void onPause() {
        // getInstance can return null, so clean runs only once a manager exists.
        if (SoundMusicManager.getInstance() != null) SoundMusicManager.getInstance().clean();
        super.onPause();
    }
    
    @Override
    public void onConfigurationChanged(Configuration config) {
        
        super.onConfigurationChanged(config);
        
        // Get view back from layout xml
        ToPView topView = (ToPView) findViewById(R.id.engine);
        topView.setActivity(this);
        setView(topView);
        
        // Notify the view that its size changed.
        getView().setSizeChanged(true);
    }
}
