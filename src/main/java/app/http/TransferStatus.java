package app.http;

public interface TransferStatus {
    boolean isCancelled(); //是否已经取消

    boolean isPaused();//是否已经暂停

    boolean isFinished();//是否已经完成

    boolean isFailed();   //是否已经失败

    boolean isRunning();  // 是否在进行中
}
