package net.miridor.miridorCheckin.wifi;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

import net.miridor.miridorCheckin.util.LogListener;
import net.miridor.miridorCheckin.util.LogZg;

class ActionsConsumerDaemon implements Runnable
{
    private static Thread actionsConsumerDaemon = null;

    private LogListener log;

    private WifiEngine wifiEngine;
    private AtomicBoolean wifiEngineIsActive = new AtomicBoolean(false);
    private AtomicBoolean anActionIsBeingExecuted = new AtomicBoolean(false);
    private Semaphore actionExecution = new Semaphore(1);
    private BlockingQueue<ActionsWithParameters> actions = new LinkedBlockingQueue<ActionsWithParameters>();
    private final Object actionThreadControl = new Object();
    private Thread actionThread = null;

    ActionsConsumerDaemon(WifiEngine wifiEngine)
    {
        super();

        this.wifiEngine = wifiEngine;
    }

    public void stop()
    {
        this.wifiEngineIsActive.set(false);

        if (actionsConsumerDaemon != null)
        {
            stopAction();

            actionsConsumerDaemon.interrupt();
            actionsConsumerDaemon = null;

            LogZg.debug(WifiEngine.class, "[WE][ACTION_DAEMON] actionsConsumerDaemon was INTERRUPTED / STOPED...!!!");
        }
    }

    public void clearActions()
    {
        this.actions.clear();
    }

    void startAnAction() throws InterruptedException
    {
        this.actionExecution.acquire();
        this.anActionIsBeingExecuted.set(true);
    }

    void finishAnAction()
    {
        this.anActionIsBeingExecuted.set(false);
        this.actionExecution.release();
    }

    void start()
    {
        if (actionsConsumerDaemon == null)
        {
            actionsConsumerDaemon = new Thread(this);
            actionsConsumerDaemon.start();

            LogZg.debug(WifiEngine.class, "[WE][ACTION_DAEMON] actionsConsumerDaemon was STARTED...!!!");
        }
    }

    public <T> void putOnTheQueueToDoNext(ActionsWithParameters<T> action)
    {
        try
        {
            boolean result = this.actions.offer(action);

            if (!result)
            {
                wifiEngine.log("[PUT_ON_QUEUE] Failed - offer() returned false");
            }
        }
        catch (ClassCastException e)
        {
            wifiEngine.log("[PUT_ON_QUEUE] Failed - ClassCastException: " + e);
        }
        catch (NullPointerException e)
        {
            wifiEngine.log("[PUT_ON_QUEUE] Failed - NullPointerException: " + e);
        }
        catch (IllegalArgumentException e)
        {
            wifiEngine.log("[PUT_ON_QUEUE] Failed - IllegalArgumentException: " + e);
        }
    }

    public void putOnTheQueueToDoNext(Action action)
    {
        this.putOnTheQueueToDoNext(new ActionsWithParameters<Object>(action, null));
    }

    void clearPreviousActions(WifiState guaranteeState)
    {
        synchronized (this.actionThreadControl)
        {
            if (this.actionThread != null)
            {
                this.actionThread.interrupt();

                try
                {
                    this.actionThread.join();
                    this.actions.clear();
                }
                catch (InterruptedException e)
                {
                    wifiEngine.log("[CLEAR_ACTIONS] Aborted - interrupted during actionThread.join()");
                }
            }

            wifiEngine.getStateMachine().changeState(guaranteeState);
        }
    }

    <T> void clearPreviousActionsAndStartThisOne(ActionsWithParameters<T> action, WifiState guaranteeState)
    {
        this.clearPreviousActions(guaranteeState);

        putOnTheQueueToDoNext(action);
    }

    void clearPreviousActionsAndStartThisOne(Action action, WifiState guaranteeState)
    {
        this.clearPreviousActionsAndStartThisOne(new ActionsWithParameters<Object>(action, null), guaranteeState);
    }

    @Override
    public void run()
    {
        wifiEngine.log("[ACTION_DAEMON] Actions consumer daemon " + Thread.currentThread().getName() + " is running");

        this.wifiEngineIsActive.set(true);

        while (this.wifiEngineIsActive.get())
        {
            try
            {
                //
                // take() will be interrupted by Thread.interrupt().
                //

                final ActionsWithParameters action = this.actions.take();
                wifiEngine.log("[ACTION_DAEMON] Starting an ACTION...!!!");

                startAnAction();

                actionThread = new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        wifiEngine.log("[ACTION_DAEMON] Which action are we executin right NOW? Action: " + action.getAction());

                        if (wifiEngine.isWifiEngineRunning())
                        {
                            switch (action.getAction())
                            {
                                case STOP:
                                {
                                    stopAction();
                                    break;
                                }
                                case TEST_NEXT_WIFI_OF_SCAN_RESULT:
                                {
                                    wifiEngine.testNextWifiOfScanResult();
                                    break;
                                }
                                case CHECK_FOR_CONNECTION_AND_START_TESTING_FROM_BEGIN_IF_NECESSARY:
                                {
                                    wifiEngine.checkForConnectionAndStartTestingFromBeginIfNecessary();
                                    break;
                                }
                                case VALIDATE_INTERNET:
                                {
                                    wifiEngine.validateInternet((WifiInfo) action.getParameter());
                                    break;
                                }
                                case IDLE:
                                {
                                    wifiEngine.idle((Integer) action.getParameter());
                                    break;
                                }
                                case TRY_TO_CONNECT_ON:
                                {
                                    wifiEngine.tryToConnectOn((ScanResult) action.getParameter());
                                    break;
                                }

                                default:
                                {
                                    wifiEngine.log("[ACTION_DAEMON] Ignoring action " + action +
                                        " when " + wifiEngine.getStateMachine().getCurrentState());
                                }
                            }
                        }
                        else
                        {
                            //
                            // Is WifiEgine running? Did it was suddenly stopped?
                            // But WifiEngine can be started. If so, continue.
                            //

                            if (action.getAction().equals(Action.START))
                            {
                                if (!wifiEngine.isWifiEngineRunning())
                                {
                                    wifiEngine.setWifiEngineIsRunning(true);
                                    wifiEngine.startInFact();
                                }
                            }
                            else
                            {
                                wifiEngine.log("[ACTION_DAEMON] The WifiEngine is not running anymore and an action was read: " + action + ". Just ignoring...");
                            }
                        }
                    }
                });
                
                wifiEngine.log("[ACTION_DAEMON] actionThread.start().");

                actionThread.start();

                wifiEngine.log("[ACTION_DAEMON] actionThread.join().");

                actionThread.join();

                wifiEngine.log("[ACTION_DAEMON] actionThread DONE IT!");

                //
                // actionThread is cleared under the same lock used by clearPreviousActions().
                //

                synchronized (this.actionThreadControl)
                {
                    actionThread = null;
                }

                finishAnAction();

                wifiEngine.log("[ACTION_DAEMON] Finishing an ACTION...!!!");
            }
            catch (InterruptedException e)
            {
                wifiEngine.log("[ACTION_DAEMON] actionsConsumerDaemon was interrupted.");

                this.wifiEngineIsActive.set(false);

                finishAnAction();

                wifiEngine.log("[ACTION_DAEMON] Finishing an ACTION...!!!");
            }
        }
    }

    private void stopAction()
    {
        if (wifiEngine.isWifiEngineRunning())
        {
            wifiEngine.setWifiEngineIsRunning(false);
            wifiEngine.stopInFact();
        }
    }
}
