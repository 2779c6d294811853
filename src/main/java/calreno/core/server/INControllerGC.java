/*
 * Checks the shared request counter every 100 ms. Once it passes 200, it prints the current web
 * request and open session counts, asks the JVM for a garbage collection and resets the counter to
 * zero.
 */
package calreno.core.server;

import com.inceptium.bridge.INBridge;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This Thread runs GARBAGE COLLECTION whenever RequestCounter exceeds 200, then resets the counter.
 *
 */
public class INControllerGC extends Thread {

    private long start_time=0;
    @Override
    public void run() {

        System.out.println("INControllerGC.run()-> GC Start ");
        // There is no stop condition, so the thread loops for as long as the process runs.
        while (true) {
            if (IncServer.RequestCounter.get() > 200) {
                System.out.println("INControllerGC: ");
                System.out.println("INControllerGC:  Current Web Request ->" + IncServer.currentConnectionNum.get());
                System.out.println("INControllerGC:  Current Open INWebSession ->" + INBridge.controllerWebSession.currentOpenSession.get());

                System.gc();

                IncServer.RequestCounter.set(0);
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) {
                Logger.getLogger(INControllerGC.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

}
