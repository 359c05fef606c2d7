/*
 * Runs ImageMagick's convert on Windows through cmd.exe, optionally after trying the remote image
 * service. disposeConvert returns the remote result only when it is 0; otherwise it builds the
 * command with getConvertCommand and runs it via call in the work directory given at construction.
 * call puts "cmd.exe /c" in front of the command and starts the process. It then hands the error
 * and output streams to two StreamGobbler threads before waiting for the exit code.
 */
package com.hp.hpl.ccs.jobserver.util.thirdpty.imagemagick.win;

import com.hp.hpl.ccs.helper.ConfigProperties;
import com.hp.hpl.ccs.jobserver.util.stream.StreamGobbler;
import com.hp.hpl.ccs.jobserver.util.thirdpty.imagemagick.ImageMagickUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Windows系统下调用imagemagick转换程序操作
 */
public class ImageMagickUtilWin extends ImageMagickUtil{
    private static Log log = LogFactory.getLog(ImageMagickUtilWin.class);
    private final String execFile = ConfigProperties.getInstance().getString("imageMagick_win"); //可执行程序 convert
    /**
     * Unlike the Linux class, this keeps the value given to the constructor (workPath or user.dir
     * from getInstance) and is used as the process directory.
     */
    private String workDir = null;

    /**
     * 类初始化方法
     */
    public ImageMagickUtilWin(String currentPath){
        workDir = currentPath;
    }

    /**
     * 执行转换程序操作
     * @param inFile 输入文件完整路径
     * @param outFile 输出文件完整路径
     * @param args 其他参数
     * @return 转换程序的返回值，0表示成功
     */
    public int disposeConvert(String inFile, String outFile, String... args){
        // A remote result other than 0, including -1 for an unparsable reply, falls through to the
        // local run.
        if (ImageMagickUtil.USE_IMAGE_PROCESSER) {
            int ext = super.remoteDisposeConvertImage(inFile, outFile, args);
            if (ext == 0) {
                return ext;
            }
        }

        List<String> cmdLst = getConvertCommand(inFile , outFile, args);
        return call(cmdLst, workDir, OUTPUT_FILE);
    }

    /**
     * 获取要执行命令的命令行
     * @param inFile 输入文件完整路径
     * @param outFile 输出文件完整路径
     * @param args 其他参数
     * @return 命令行列表
     */
    public List<String> getConvertCommand(String inFile, String outFile, String[] args){
        List<String> commandLine = new ArrayList<String>();

        // The full configured path is passed unchanged, whereas the Linux class keeps only the
        // file name.
        commandLine.add(execFile);
        commandLine.add(inFile);

        for(String arg : args){
            commandLine.add(arg);
        }
        commandLine.add(outFile);
        return commandLine;
    }

    /**
     * 执行命令函数
     * @param commands 是字符串数组 支持不带空格的命令
     * @param workingDir 工作目录
     * @param outputFile 命令输出的文件名字（当前未使用）
     * @return 返回命令的返回值，0表示成功，非0值表示执行命令出错
     */
    public int call(List<String> commands, String workingDir, String outputFile){
        List<String> commandLine = new ArrayList<String>();
        // For inputs in.png, out.jpg and args "-rotate", "90", the child is started as [cmd.exe,
        // /c, <execFile>, in.png, -rotate, 90, out.jpg].
        commandLine.add("C:\\Windows\\System32\\cmd.exe");
        commandLine.add("/c");
        commandLine.addAll(commands);
        ProcessBuilder processBuilder = new ProcessBuilder(commandLine);
        processBuilder.directory(new File(workingDir));
        // With stderr merged into stdout, errorGobbler gets a stream that ends at once and all
        // output reaches outputGobbler.
        processBuilder.redirectErrorStream(true);
        int exitValue = -1;
        Process process = null;
        try {
            process = processBuilder.start();


            //process.waitFor(); 必须要处理进程的标准错误流和标准输出流
            //否则 所执行进程的输出内容填满操作系统的缓冲区后，该进程将挂起
            // 除非对该进程所输出的内容进行截取，及时把其输出的内容清空，否则其即使不挂起也无法马上结束
            StreamGobbler errorGobbler = new StreamGobbler(process.getErrorStream(), "ERR");
            StreamGobbler outputGobbler = new StreamGobbler(process.getInputStream(), "OUT");
            errorGobbler.start();
            outputGobbler.start();

            // exitValue stays -1 if start throws IOException or the wait is interrupted; on
            // interrupt the child is destroyed and the thread's interrupt flag is set again.
            exitValue = process.waitFor();
            if (exitValue != 0) {
                log.error("ERROR: " + exitValue + "  " + commandLine);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
            if (process != null) {
                process.destroy();
            }
            Thread.currentThread().interrupt();
        }
        return exitValue;
    }
}
