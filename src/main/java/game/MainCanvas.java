/*
 * Runs one SMS charge. purchase starts a SendTask thread on this canvas, polls every 50 ms until
 * waiting turns false, then hands result to the callback. verifyAccess sends the session's feature
 * id and line count to SmsBilling.
 */
package game;

import unnamed.SmsBilling;

/** 计费界面：发送一次功能计费 (SendTask) 并等待结果 */
final class MainCanvas {

	static boolean running = false; // 首次运行的设置已完成 (存档保存)

	/** 一次计费：功能号与需发送的短信条数 */
	static final class Charge {
		final int featureId;
		final int lineCount;

		Charge(int featureId, int lineCount) {
			this.featureId = featureId;
			this.lineCount = lineCount;
		}
	}

	Charge session;
	boolean result = false; // 计费结果
	boolean waiting = false; // SendTask 运行中

	MainCanvas(int featureId) {
		this.session = new Charge(featureId, 1); // 每个计费点一条短信
	}

	final void setMessage(String text) {
		System.out.println("charge-----" + text);
	}

	// 交给运营商短信计费，返回结果码 (4 成功, 6 发送中)
	static int verifyAccess(MainCanvas canvas) {
		return SmsBilling.send(canvas.session.featureId, canvas.session.lineCount);
	}

	final boolean purchase(PaymentCallback cb) {
		// Cleared first so a result left over from an earlier purchase is not reported.
		result = false;
		waiting = true;
		new Thread(new SendTask(this)).start();
		// Blocks until another thread clears waiting; interrupts are swallowed, so polling
		// continues.
		while (waiting) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
			}
		}
		cb.setResult(result);
		return cb.success;
	}
}
