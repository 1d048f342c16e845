package unnamed;

public final class SsmSignInCommand extends HttpRequestTask {

	public SsmSignInCommand(SsmImClient stub) {
		super(stub);
	}

	public final String toString() {
		return "SsmSignInCommand";
	}

	public final void waitUntilReady() throws InterruptedException {
		CommandResult result = new CommandResult(owner);
		LoggingListener uiHandler = owner.uiHandler;
		// A helper thread is started only when the current push registration differs from the
		// wanted state.
		boolean isRegistered = SamsungPushHelper.isPushRegistered();
		boolean wantRegistered = owner.pushEnabled;
		// If push registration status has not changed, no helper thread is
		// needed.
		if (isRegistered == wantRegistered) {
			String regId = null;
			if (wantRegistered) {
				regId = SamsungPushHelper.getRegistrationId();
			}
			owner.setRegId(regId);
			uiHandler.onToggle(true);
		} else {
			// Change the push registration in the background.
			SppHelperThread notifThread = new SppHelperThread(
					owner, wantRegistered, owner.getClientId());
			notifThread.start();
		}
		// Provisioning failures still reach the caller: the error is recorded in the result, which
		// is queued either way.
		try {
			// Ensure we are provisioned.
			ProvisioningManager.ensureProvisioned();
			owner.registerCommand.ensureRegistered();
			owner.imCommand.executeIfNeeded(true);
			// These commands are queued only after provisioning succeeds.
			owner.addCommand(new UpgradeInfoCommand(owner));
		} catch (AppException e) {
			result.setError(e.errorCode, e.getMessage());
		}
		// Enqueue result with appropriate error.
		owner.addResponse(result);
	}

}
