/*
 * Base result object that records whether an operation succeeded, the error name and description
 * when it failed, and how many milliseconds it took. The clock starts when the object is created.
 * Exactly one of setError or setSuccess must then be called: it computes ms and clears the start
 * time, so any second call throws.
 */
package net.miridor.miridorCheckin.data.bean.common;

public class CommonBean {


    protected String error;
    protected String error_description;
    protected Boolean success;
    protected double ms = 0.0;
    /**
     * Start time in nanoseconds, taken at construction; null marks the result as already finished.
     */
    private volatile Long internal_error_you_must_call_set_success = System.nanoTime();



    public CommonBean setError(Error error, String errorDescription){
        this.setMillis();
        this.error = error.name();
        this.error_description = errorDescription;
        this.success = false;
        this.internal_error_you_must_call_set_success = null;
        return this;
    }

    public CommonBean setError(Error error){
        return setError(error, null);
    }

    /**
     * Converts the time elapsed since construction from nanoseconds to milliseconds, e.g.
     * 2,500,000 ns gives 2.5 ms; throws if the start time was already cleared.
     */
    private void setMillis() {
        if(internal_error_you_must_call_set_success == null){
            throw new RuntimeException("INTERNAL ERROR: setSuccess or setError called twice!");
        }else{
            this.ms = (System.nanoTime()- internal_error_you_must_call_set_success)/1000000.0;
        }
    }

    /**
     * The cast is unchecked, so T must match the runtime class or the caller gets a
     * ClassCastException at the assignment.
     */
    public <T extends CommonBean> T setSuccess(){
        this.setMillis();
        this.success = true;
        this.internal_error_you_must_call_set_success = null;
        return (T) this;
    }




    ///////////  GETTERS /////////////

    public double getMs() {
        return ms;
    }

    public String getError() {
        return error;
    }

    public String getError_description() {
        return error_description;
    }

    /**
     * A result that was never finished, with success still null, counts as a failure.
     */
    public boolean isSuccess(){
        return this.success == null? false: success;
    }

    @Override
    public String toString() {
        return "CommonBean{" +
                "success=" + success +
                ", error='" + error + '\'' +
                ", error_description='" + error_description + '\'' +
                ", ms=" + ms +
                ", internal_error_you_must_call_set_success=" + internal_error_you_must_call_set_success +
                '}';
    }
}
