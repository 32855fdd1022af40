package com.dorvinix;

/**
 * JNI wrapper around the native serial library. OpenSerial is static while every other call is an
 * instance method, so callers hold an instance just to reach the rest; all of them take the fd
 * that OpenSerial returned.
 */
public class SerialPort {

    static {
        // Runs once, when the class is first used. If the native library cannot be found, an
        // UnsatisfiedLinkError is thrown here, before any native method can be called.
        System.loadLibrary("SerialPort");
    }

    // JNI

    /**
     * * OpenSerial 打开设备 描述：打开串口设备 参数：ttyPort：串口设备名称，参考“/dev/ttyACM0”或“/dev/ttyUSB0” 返回值：成功返回串口的句柄fd，否则返回-1
     *
     * @param ttyPort 串口名称
     * @return 返回打开串口的句柄
     */
    public static native int OpenSerial(String ttyPort);

    /**
     * * CloseSerial 关闭设备 描述：关闭串口 参数：ttyFd：串口设备句柄fd 返回值：成功返回0,否则返回-1
     *
     * @param ttyFd 串口句柄
     * @return 是否关闭成功
     */
    public native int CloseSerial(int ttyFd);

    /**
     * * ReadSerial 读取串口 描述：读串口 参数：ttyFd：串口设备句柄fd，outBuf返回数据采集原缓冲区,ByteCount：本次读取的字节数(64的倍数)
     * 增加GetSerialReadTimeOut与SetSerialReadTimeOut对串口读操作超时时间进行限制。当超过timeout时间没有读取到任何数据则中断读操作。
     * 0：无限等待(内部无总时间限制，阻塞模式)
     * -1:直接返回(非阻塞模式)
     * -100~-1000或其它负值：中断时间间隔(毫秒)为绝对值，总时间无单独的系统限制。若100ms内无返回，则中断读操作
     * >0: 总等待时间限制，若在时间内未读取到1个字节，则中断读操作(内部分解1次等待至多100ms,若不足100ms则以实际为准)
     *
     * 返回值：>0多少字节被读入,(从串口读取的字节数), <=0返回-1表示失败
     *
     * @param ttyFd 创建的串口句柄
     * @param outBuf 接收数据的目标地址
     * @param ByteCount 一次接收的字节数(最大64的倍数)
     * @return 返回接收数据正确性
     */
    public native int ReadSerial(int ttyFd, byte[] outBuf, int ByteCount);

    /**
     * * WriteSerial 写串口 描述：写串口 参数：ttyFd：串口设备句柄fd，iBuf为需要输出的数据，ByteCount为需输出的字节数
     *
     * 返回值：成功返回1，否则返回-1
     *
     * @param ttyFd 创建的串口句柄
     * @param iBuf 发送数据缓存
     * @param ByteCount 发送数据长度
     * @return 返回发送数据正确性
     */
    public native int WriteSerial(int ttyFd, byte[] iBuf, int ByteCount);

    /**
     * * SetSerialReadTimeOut 设置串口读操作的超时时间（默认为0，无限等待。单位：毫秒）
     * 注意：此函数主要用于修改系统接口内部对串口读操作数据时的超时时间。SetSerialReadTimeOut的值不会影响ReadSerial的超时时间。
     * 0：无限等待(内部无总时间限制，阻塞模式)
     * -1:直接返回(非阻塞模式)
     * -100~-1000或其它负值：中断时间间隔(毫秒)为绝对值，总时间无单独的系统限制。若100ms内无返回，则中断读操作
     * >0: 总等待时间限制，若在时间内未读取到1个字节，则中断读操作(内部分解1次等待至多100ms,若不足100ms则以实际为准)
     *
     * @param timeOut 写入的超时时间
     * @return 是否写入成功
     */
    public native int SetSerialReadTimeOut(long timeOut);

    /**
     * * GetSerialReadTimeOut 获取串口读操作的超时时间（默认为0，无限等待。单位：毫秒） 注意：此函数主要用于获取系统接口内部对串口读操作数据时的超时时间。
     *
     * 返回值：返回超时时间值
     *
     * @return 返回串口接收的超时时间
     */
    public native long GetSerialReadTimeOut();

    /**
     * * SetSerialBaudrate 设置/修改串口波特率 描述：修改串口波特率
     *
     * 参数：ttyFd : 串口句柄 baudrate: 波特率参数 预定义常数：115200、19200、9600、4800、2400、1200、300等m_sttyBuadrates
     *
     * 返回值：成功返回0，否则返回-1
     *
     * @param ttyFd 创建的串口句柄
     * @param baudrate 波特率
     * @return 返回波特率设置正确性
     */
    public native int SetSerialBaudrate(int ttyFd, int baudrate);

    /**
     * * SetSerialOpt 设置数据格式 描述：修改串口数据格式
     *
     * 参数：ttyFd : 串口句柄 nBits: 数据位，目前支持5、6、7、8 nEvent: 校验，N(无校验)，E(偶校验)，O(奇校验) nStop: 停止位，目前支持1、2位停止位 nFlow: 数据流控制，N(无流控)，R(硬件流控)，X(软件流控)
     *
     * 返回值：成功返回0，否则返回-1
     *
     * @param ttyFd 创建的串口句柄
     * @param nBits 数据位
     * @param nStop 停止位
     * @param nEvent 校验
     * @param nFlow 数据流控制
     * @return 返回数据格式设置正确性
     */
    public native int SetSerialOpt(int ttyFd, int nBits, int nStop, char nEvent, int nFlow);

    /**
     * CheckUsbDevExists()
     * 查询串口设备是否存在 参数：usbDevPath : 串口设备名称，如“/dev/ttyACM0”或“/dev/ttyUSB0” 返回值：该串口存在则返回1，否则返回0
     *
     * @param usbDevPath 串口名称
     * @return 返回串口是否存在
     */
    public native int CheckUsbDevExists(String usbDevPath);

    /**
     * GetUsbState()
     * 获取设备连接状态
     * 参数：ttyFd : 串口句柄
     * 返回值：
     * 1: 通信正常
     * -1：exception异常 或者 Device disconnect 设备断开
     * -2：Port is in close state. 串口关闭
     *
     * @param ttyFd 串口句柄
     * @return 返回串口状态
     */
    public native int GetUsbState(int ttyFd);

}
