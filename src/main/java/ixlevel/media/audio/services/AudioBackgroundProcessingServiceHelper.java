package ixlevel.media.audio.services;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import ixlevel.media.audiorecorder.Globals;

/**
 * Helper class for containing {@code Activity} components to fire audio filter
 * commands without worrying {@link ServiceConnection}.
 */
public class AudioBackgroundProcessingServiceHelper {
    /**
     * The bound service, or {@code null} while not connected.
     */
    AudioBackgroundProcessingService backgroundProcessingService;

    /**
     * Flag indicating whether we have called bind on the service.
     */
    boolean isBackgroundProcessingBound;

    /**
     * {@link ServiceConnection} for processing service which allows entity to
     * interact with the service.
     */
    private ServiceConnection backgroundProcessingServiceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {

            // This cast only works for an in-process binding that returns LocalBinder.
            backgroundProcessingService = ((AudioBackgroundProcessingService.LocalBinder) service).getService();
            isBackgroundProcessingBound = true;
        }

        public void onServiceDisconnected(ComponentName name) {
            backgroundProcessingService = null;
            isBackgroundProcessingBound = false;
        }
    };

    private final Context context;

    public AudioBackgroundProcessingServiceHelper(Context context) {
        this.context = context;
    }

    /**
     * Binds to the {@link AudioBackgroundProcessingService}.
     */
    private void bindBackgroundProcessingService() {

        // The connection arrives asynchronously, so backgroundProcessingService stays null until
        // onServiceConnected runs.
        context.bindService(new Intent(context, AudioBackgroundProcessingService.class), backgroundProcessingServiceConnection, Context.BIND_AUTO_CREATE);
        // Set on the request, so reset unbinds even before the connection arrives.
        isBackgroundProcessingBound = true;

    }

    /**
     * Disconnects from the {@link AudioBackgroundProcessingService} if not
     * already disconnected.
     */
    private void unbindBackgroundProcessingService() {
        // The guard prevents unbinding a connection that is not bound, which unbindService rejects
        // with IllegalArgumentException.
        if (isBackgroundProcessingBound) {

            context.unbindService(backgroundProcessingServiceConnection);

            isBackgroundProcessingBound = false;
        }
    }

    /**
     * @return whether processing was started for the queued commands
     * @see AudioBackgroundProcessingService#maybeStartProcessing()
     */
    public boolean applyAudioFilter(int filterType, String currentFilePath, String outFilePath) {

        // Requires a connected service, meaning init has run and onServiceConnected has fired.
        // Returns false when another filter is still running; the command then waits in the queue.
        AudioBackgroundProcessingService.ProcessingCommand command = new AudioBackgroundProcessingService.ProcessingCommand();
        command.filterType = filterType;

        command.inputFilePath = currentFilePath;

        command.outputFilePath = outFilePath;

        command.timestamp = System.currentTimeMillis();

        Globals.getInstance(backgroundProcessingService).getBackgroundProcessingSet().add(command);

        return backgroundProcessingService.maybeStartProcessing();

    }

    public void init() {

        // The service is started as well as bound, so it outlives this helper's unbind until it
        // calls stopSelf.
        Intent startedIntent = new Intent(context, AudioBackgroundProcessingService.class);
        context.startService(startedIntent);
        bindBackgroundProcessingService();

    }

    /**
     * An explicit unbind does not trigger onServiceDisconnected, so the reference is still set
     * here and is used to ask the service to stop.
     */
    public void reset(){
        unbindBackgroundProcessingService();
        if (backgroundProcessingService!=null){
            backgroundProcessingService.maybeStopService();
        }
    }

}
