/*
 * Runnable that decides a send request on a shared MainCanvas, approving it directly once a stored
 * count times the session line count reaches a configured threshold, otherwise asking verifyAccess
 * and mapping its code to result and message.
 */
package game;

import unnamed.ChargeConfig;

final class SendTask implements Runnable {
  private MainCanvas sender;
  
  SendTask(MainCanvas sender) {
    this.sender = sender;
  }
  
  public final void run() {
    try {
      // A threshold of zero or less skips this path; for example, count 5 and lineCount 4 give 20,
      // which meets a threshold of 20.
      if (ChargeConfig.threshold > 0 && Integer.parseInt(ChargeConfig.readCount(false)) * this.sender.session.lineCount >= ChargeConfig.threshold) {
        this.sender.result = true;
        this.sender.setMessage("操作成功,请及时保存");
        Phase.state = 4;
        this.sender.waiting = false;
        return;
      } 
      this.sender.setMessage("==申请发送==");
      int result = MainCanvas.verifyAccess(this.sender);
      // Codes 4 and 6 both mean success; any other code keeps the request message.
      this.sender.result = (result == 4 || result == 6);
      if (result == 6) {
        this.sender.setMessage("正在发送");
      } else if (result == 4) {
        this.sender.setMessage("发送" + (this.sender.result ? "成功,请及时保存" : "失败"));
      } 
      this.sender.waiting = false;
    } catch (Exception ex) {
      ex.printStackTrace();
    } 
  }
}
