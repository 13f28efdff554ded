/*
 * Counts 100 ms ticks and passes each new count to the owning InfoStore's timeExpired.
 */
import java.util.TimerTask;

class InfoStoreTimerTask
 extends TimerTask
{
  protected int timerValue = 0;
  InfoStore infoStore;
  
  public InfoStoreTimerTask(InfoStore parentInfoStore)
  {
    infoStore=parentInfoStore;
  }
  
  public void run()
  {
    timerValue++;
    infoStore.timeExpired(timerValue);
  }

    
}
