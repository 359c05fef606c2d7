/*
 * Chooses and caches one platform-specific ImageMagick runner, and offers a remote image service
 * as an alternative way to convert. getInstance reads os.name once and builds a Windows or Linux
 * subclass, which every later caller then shares. Each subclass's disposeConvert may first call
 * remoteDisposeConvertImage when USE_IMAGE_PROCESSER is set. If that does not return 0, it falls
 * back to running the local convert command built by getConvertCommand. The static settings are
 * read from ConfigProperties once, when the class is initialised.
 */
package com.hp.hpl.ccs.jobserver.util.thirdpty.imagemagick;

import com.hp.hpl.ccs.helper.ConfigProperties;
import com.hp.hpl.ccs.jobserver.util.thirdpty.imagemagick.linux.ImageMagickUtilLinux;
import com.hp.hpl.ccs.jobserver.util.thirdpty.imagemagick.win.ImageMagickUtilWin;
import com.hp.hpl.ccs.jobserver.vo.ConvertArgVO;
import com.hp.hpl.helper.json.JsonHelper;
import com.hp.hpl.helper.misc.WebServiceHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 调用imageMagick工具类
 */
public abstract class ImageMagickUtil {
	private static Log log = LogFactory.getLog(ImageMagickUtil.class);
	/**
	 * Log file name that disposeConvert passes to the subclasses' call methods; the shown call
	 * methods never read it.
	 */
	protected final String OUTPUT_FILE = "imagemagick.log";
    /**
     * Shared cached instance; it stays null on an unsupported OS, so each getInstance call repeats
     * the OS detection.
     */
    private static ImageMagickUtil imageMagickUtil = null;
    private static String IMAGE_PROCESSER_API_URL = ConfigProperties.imageProcesserApiUrl;
    public static boolean USE_IMAGE_PROCESSER = ConfigProperties.useImageProcesser;
    public static String IMAGE_PROCESSER_PATH = ConfigProperties.imageProcesserPath;

    /**
     * 类初始化方法
     */
    protected ImageMagickUtil (){}

    /**
     * 获取实例
     * @param workPath 工作目录，为null时使用user.dir
     * @return 对应操作系统的实例，不支持的系统返回null
     */
    public static ImageMagickUtil getInstance(String workPath){
        String currentPath = System.getProperty("user.dir");
        if (null != workPath) {
            currentPath = workPath;
        }
        // workPath only matters on the call that creates the instance; after that the cached
        // object is returned and a different workPath is ignored.
        if(null == imageMagickUtil){
            String osName = System.getProperty("os.name");
            log.info("::: osName is "+osName);
            // Matching is a case-insensitive substring test: "Windows 10" takes the first branch
            // and "Linux" matches "nux". A name such as "Mac OS X" matches neither, so null is
            // returned.
            if(osName.toLowerCase().indexOf("windows") != -1) {
                imageMagickUtil = new ImageMagickUtilWin(currentPath);
            }else if(osName.toLowerCase().indexOf("nix") != -1 || osName.toLowerCase().indexOf("nux") != -1){
                imageMagickUtil = new ImageMagickUtilLinux(currentPath);
            }else{
                System.err.println("Error Message: Your OS is not support!!");
            }
        }
        return imageMagickUtil;
    }

    /**
     * 通过远程图片处理服务执行转换操作
     * @param inFile 输入文件完整路径
     * @param outFile 输出文件完整路径
     * @param args 其他参数
     * @return 服务返回值，解析失败时为-1
     */
    public int remoteDisposeConvertImage(String inFile, String outFile, String... args) {
        ConvertArgVO argVO = new ConvertArgVO();
        argVO.setInput(inFile);
        argVO.setOutput(outFile);
        // The extra arguments keep their order and are serialised to JSON together with the input
        // and output paths, then sent as the single form parameter jsonTasks.
        for (int i = 0; i < args.length; i++) {
            argVO.getArgs().add(args[i]);
        }
        Map<String, String> parameters = new HashMap<String, String>();
        String jsonStr = JsonHelper.toJsonString(argVO, ConvertArgVO.class, null);
        parameters.put("jsonTasks", jsonStr);
        String resStr = "-1";

        // Both branches pass the same 30000, 30000 arguments; the proxy branch adds the configured
        // host and port.
        if (ConfigProperties.enableProxy) {
            resStr = WebServiceHelper.postJsonRequest(IMAGE_PROCESSER_API_URL, parameters,
                    30000, 30000, ConfigProperties.proxyHost, ConfigProperties.proxyPort);
        }else {
            resStr = WebServiceHelper.postJsonRequest(IMAGE_PROCESSER_API_URL, parameters,
                    30000, 30000);
        }
        log.info("@@@ remoteDisposeConvertImage -->" + resStr);
        int ext = -1;
        // Only a plain integer reply counts. A reply like "OK", or a null reply, makes parseInt
        // throw; this is logged and -1 is returned, which disposeConvert treats as failure.
        try {
            ext = Integer.parseInt(resStr);
        } catch (NumberFormatException e){
            log.error("@@@ remoteDisposeConvertImage failed , return->" + resStr);
        }
        return ext;
    }

    /**
     * 执行转换程序操作
     * @param inFile 输入文件完整路径
     * @param outFile 输出文件完整路径
     * @param args 其他参数
     * @return 转换程序的返回值，0表示成功
     */
    public abstract int disposeConvert(String inFile, String outFile, String... args);

    /**
     * 获取要执行命令的命令行
     * @param inFile 输入文件完整路径
     * @param outFile 输出文件完整路径
     * @param args 其他参数
     * @return 命令行列表
     */
    public abstract List<String> getConvertCommand(String inFile, String outFile, String[] args);
}
