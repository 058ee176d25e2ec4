/*
 * Runnable bound to a BootLaunchService and an action code: 0 requests CEC standby through
 * DisplayScheduleReceiver, and any other code stops the service.
 */
package au.net.dorledor.cinemasign;

public final class BootServiceTask implements Runnable {

    public final int action;

    public final BootLaunchService service;

    public BootServiceTask(BootLaunchService service, int action) {
        this.action = action;
        this.service = service;
    }

	@Override
    final public void run() {
        switch (action) {
        case 0 : {
			DisplayScheduleReceiver.requestCecStandby(service);
		} break;
		default :
			service.stopSelf();
			break;
		}
	}
}
