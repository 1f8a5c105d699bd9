/*
 * Records one payment attempt: setResult always marks it done, stores whether it succeeded and
 * logs either outcome.
 */
package game;

/**计费回调*/
public final class PaymentCallback
{
    boolean success = false; //计费结果：false失败，true成功
    boolean done = false; //是否完成计费
    
    //设置计费结果
    public final void setResult(boolean r)
    {
        if(r)
        {
            this.done = this.success = true;
            System.out.println("callback-----支付成功");
        }
        else
        {
            this.done = true;
            this.success = false;
            System.out.println("callback-----未完成支付");
        }
    }
}
