/*
 * Runs ImageMagick's convert as a child process on Linux, optionally after trying the remote image
 * service. disposeConvert returns early only when the remote call gives 0. Otherwise it builds the
 * argument list with getConvertCommand and runs it through call, in the directory that holds the
 * configured executable. On a non-zero exit it logs the existence and permission state of both
 * files to help diagnose the failure. call drains the child's output on two background threads
 * while it waits for the exit code.
 */
package com.hp.hpl.ccs.jobserver.util.thirdpty.imagemagick.linux;

import com.hp.hpl.ccs.helper.ConfigProperties;
import com.hp.hpl.ccs.jobserver.util.thirdpty.imagemagick.ImageMagickUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Linux系统下调用imagemagick转换程序操作
 */
public class ImageMagickUtilLinux extends ImageMagickUtil{
    private static Log log = LogFactory.getLog(ImageMagickUtilLinux.class);
    /**
     * Configured full path of the executable; both the command name and the working directory are
     * cut from it at the last '/'.
     */
    private final String execFile = ConfigProperties.getInstance().getString("imageMagick_linux"); //可执行程序 convert
    /**
     * Set by the constructor, but every disposeConvert call overwrites it with the executable's
     * parent directory before running.
     */
    private String workDir = null;

    /**
     * 类初始化方法
     */
    public ImageMagickUtilLinux(String currentPath){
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
        // Any remote result other than 0, including -1 for an unparsable reply, falls through to
        // the local conversion, so the same file can be processed twice.
        if (ImageMagickUtil.USE_IMAGE_PROCESSER) {
            int ext = super.remoteDisposeConvertImage(inFile, outFile, args);
            if (ext == 0) {
                return ext;
            }
        }

        log.info("[disposeConvert]inFile->" + inFile +", outFile->" + outFile);
        // These checks only log; a missing or unreadable input still goes on to the convert run.
        File tmpFile = new File(inFile);
        if (!tmpFile.exists()) {
            log.info(":::@@@@@@ it is not exist -> "+  inFile);
        }else{
            if (!tmpFile.canRead()) {
                log.info(":::@@@@@@ it can not be readed -> "+ inFile);
            }
        }

        List<String> cmdLst = getConvertCommand(inFile , outFile, args);
        //获取convert可执行文件的父目录
        int index = execFile.lastIndexOf("/");
        // For execFile "/usr/bin/convert", index is 8 and workDir becomes "/usr/bin". A path
        // without '/' gives index -1, and substring(0, -1) throws StringIndexOutOfBoundsException.
        workDir = execFile.substring(0,index);


        // call also returns -1 when the process cannot start or the wait is interrupted, so those
        // cases reach the diagnostic branch too.
        int extValue = call(cmdLst, workDir, OUTPUT_FILE);
        if (extValue != 0) {
            tmpFile = new File(inFile);
            if (!tmpFile.exists()) {
                log.info(":::@@@@@@ it is not exist -> "+  inFile);
            }else{
                if (!tmpFile.canRead()) {
                    log.info(":::@@@@@@ it can not be readed -> "+ inFile);
                }else{
                    // The write and execute checks run only after read passes, and only the first
                    // failing permission is logged.
                    if (!tmpFile.canWrite()) {
                        log.info(":::@@@@@@ it can not be writed -> " + inFile);
                    }else if (!tmpFile.canExecute()) {
                        log.info(":::@@@@@@ it can not be executed -> " + inFile);
                    }else{
                        log.info(":::@@@@@@ it is exist and can be readed can be writed can be executed ->"+ inFile);
                    }
                }
            }

            // The output file is checked the same way, so an output missing after a failed run
            // shows up here.
            tmpFile = new File(outFile);
            if (!tmpFile.exists()) {
                log.info(":::@@@@@@ it is not exist -> "+  outFile);
            }else{
                if (!tmpFile.canRead()) {
                    log.info(":::@@@@@@ it can not be readed -> "+ outFile);
                }else{
                    if (!tmpFile.canWrite()) {
                        log.info(":::@@@@@@ it can not be writed -> " + outFile);
                    }else if (!tmpFile.canExecute()) {
                        log.info(":::@@@@@@ it can not be executed -> " + outFile);
                    }else{
                        log.info(":::@@@@@@ it is exist and can be readed can be writed can be executed ->"+ outFile);
                    }
                }
            }
        }
        return extValue;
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

        //获取convert可执行文件的文件名
        int index = execFile.lastIndexOf("/");
        // Only the name after the last '/' is used, so "/usr/bin/convert" yields "convert". With
        // no '/', index+1 is 0 and the whole string is kept.
        String actualExecFile = execFile.substring(index+1);
        commandLine.add(actualExecFile);
        // The list order is executable, input, extra args, output, which is the order of a convert
        // command line; an empty args array gives just three entries.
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
        commandLine.addAll(commands);
        ProcessBuilder processBuilder = new ProcessBuilder(commandLine);
        processBuilder.directory(new File(workingDir));
        // Because stderr is merged into stdout, the INFO reader sees both streams and the ERROR
        // reader gets a stream that ends at once.
        processBuilder.redirectErrorStream(true);
        int exitValue = -1;
        Process process = null;
        try {
            process = processBuilder.start();
            final InputStream is1 = process.getInputStream();
            final InputStream is2 = process.getErrorStream();

            // Output must be drained while waiting, or the child can block once the pipe buffer
            // fills. The reader threads are not joined, so their log lines may appear after call
            // returns.
            new Thread() {
                public void run() {
                    BufferedReader br = new BufferedReader(new InputStreamReader(is1));
                    try {
                        String lineB = null;
                        while ((lineB = br.readLine()) != null) {
                            if (lineB != null)
                                log.error("***<ImageMagick.INFO>-->" + lineB);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }finally {
                        try {
                            br.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        try {
                            is1.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                }
            }.start();

            new Thread() {
                public void run() {
                    BufferedReader br2 = new BufferedReader(new InputStreamReader(is2));
                    try {
                        String lineC = null;
                        while ((lineC = br2.readLine()) != null) {
                            if (lineC != null)
                                log.error("***<ImageMagick.ERROR>-->" + lineC);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }finally {
                        try {
                            br2.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        try {
                            is2.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }.start();

            // exitValue stays -1 if start throws IOException or the wait is interrupted.
            exitValue = process.waitFor();
            if (exitValue != 0) {
                log.error("ERROR: " + exitValue + "  " + commandLine);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
            // On interrupt the child is killed and the interrupt flag is restored, so callers
            // further up still see the interruption.
            if (process != null) {
                process.destroy();
            }
            Thread.currentThread().interrupt();
        }
        return exitValue;
    }
}
