/*
 * Runs blocking HTTP exchanges with one configurable host: it uploads a PNG avatar taken from an
 * ImageView, queries the user table by username, email or phone, and downloads an avatar as a
 * Bitmap. Each public method copies its inputs into instance fields, starts a new Thread whose
 * target is one of the Thread fields, spins until that thread ends, and then returns a field the
 * worker wrote (isError, resultSet or out_bitmap). Because inputs and results live in shared
 * fields, overlapping calls on one instance would overwrite each other's values.
 */
package com.network.zhouwei.http_network;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

public class Server
{
    private String server="203.0.113.10";

    /**
     * Read by the upload worker; username is also read by the download worker.
     */
    private ImageView view=null;
    private String username=null;

    //thread_query使用的变量
    private String columns=null;//查询的字段
    /**
     * The getters build this with single quotes doubled, and it is URL-encoded when the query URL
     * is built; columns and table go into the URL as they are.
     */
    private String condition=null;//查询的条件
    private String table=null;//查询数据所在的表
    /**
     * Whole response body of the last query with its line breaks removed; null when the request
     * failed.
     */
    private String resultSet=null;//查询到的结果

    private Bitmap out_bitmap=null;

    /**
     * Written by the upload worker and by the non-200 branches of the query and download workers;
     * only imageFileUpload returns it.
     */
    private boolean isError=false;//检查异步线程是否成功

    public String getServer()
    {
        return server;
    }

    public void setServer(String server)
    {
        this.server = server;
    }


    /*
    function：将ImageView中封装的头像上传到服务器
    param[in]：view(ImageView)头像文件所在的视图
              username(String)用户名
    return：bool(boolean)是否上传失败
     */
    public boolean imageFileUpload(ImageView view,String username)
    {
        // The field serves only as a Runnable target; a fresh Thread wraps it on each call because
        // one Thread object can be started only once.
        Thread thread=new Thread(thread_fileUpload);
        this.view=view;
        this.username=username;
        // Both fields are assigned before start(), so the worker reads this call's view and
        // username.
        thread.start();
        while(thread.isAlive());//等待异步线程完成接下来的工作
        // true means an exception occurred or the server answered something other than 200.
        return isError;
    }


    //执行图片上传的异步线程
    Thread thread_fileUpload=new Thread()
    {
        @Override
        public void run()
        {
            // With no view or no username, nothing is sent, so the caller gets the isError value
            // left by the previous request.
            if(view==null||username==null)
            {
                return;
            }
            String charset="utf-8";//设置传送的charset
            String url="http://"+server+"/index.aspx";//服务器路径
            try
            {
                URL u=new URL(url);
                HttpURLConnection urlConnection=(HttpURLConnection)u.openConnection();
                urlConnection.setRequestProperty("Charaset", charset);
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "multipart/from-data");
                urlConnection.setDoOutput(true);
                OutputStream dos=urlConnection.getOutputStream();
                dos.flush();
                // The four digits count the username bytes plus the 4 bytes of ".png"; "bob" gives
                // 3+4=7, so the header is "HEAD0007bob.png". getBytes uses the platform default
                // charset.
                String head="HEAD"+String.format("%04d",username.getBytes().length+4)+username+".png";//设置用于区分需要上传的文件是有用户名这一属性的文件
                dos.write(head.getBytes());
                // The ImageView must hold a BitmapDrawable; the PNG bytes follow the header
                // directly on the same stream, and the quality of 100 is ignored for the lossless
                // PNG format.
                Bitmap bitmap=((BitmapDrawable)(view.getDrawable())).getBitmap();
                bitmap.compress(Bitmap.CompressFormat.PNG,100,dos);//将图片封装文件成为字节流提交上传
                // getOutputStream has already opened the connection, so this connect() has no
                // further effect.
                urlConnection.connect();
                // Reading the status completes the request body and waits for the server's reply.
                int retcode=urlConnection.getResponseCode();
                if(retcode==HttpURLConnection.HTTP_OK)
                {
                    isError=false;
                }
                else
                {
                    isError=true;
                }
            } catch (MalformedURLException e)
            {
                isError=true;
                e.printStackTrace();
            } catch (IOException e)
            {
                isError=true;
                e.printStackTrace();
            }
        }
    };


    //执行查询数据库的异步线程thread_query
    Thread thread_query=new Thread()
    {
        @Override
        public void run()
        {
            resultSet=null;//查询失败时不返回上一次的结果
            // For condition "where username='a b'" the encoder gives "where+username%3D%27a+b%27",
            // so the where-clause reaches the server as one parameter value.
            String url="http://"+server+"/index.aspx?type=query&columns="+columns+"&table="+table+"&condition="+encodeUrl(condition);//服务器路径
           // URLEncoder turns spaces into '+', so this replacement affects only spaces left in
           // columns or table.
           url=url.replaceAll(" ","%20");//将空格改为服务器可以识别的方式
            try
            {
                URL u=new URL(url);
                HttpURLConnection urlConnection=(HttpURLConnection)u.openConnection();
                urlConnection.setRequestProperty("Charaset", "utf-8");
                urlConnection.setRequestMethod("GET");
                urlConnection.connect();
                int retcode=urlConnection.getResponseCode();
                if(retcode==HttpURLConnection.HTTP_OK)
                {
                    isError=false;
                }
                else
                {
                    isError=true;
                    return;
                }
                InputStream inputStream = urlConnection.getInputStream();
                // No charset is given, so the reader decodes with the platform default.
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);//将服务器返回的内容保存到字符串缓冲变量
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String t;
                StringBuffer receiveData=new StringBuffer();
                // readLine strips line terminators, so a multi-line reply is joined without
                // separators.
                while((t=bufferedReader.readLine())!=null)
                {
                    receiveData.append(t);
                }
                resultSet=receiveData.toString();//将结果保存到返回值中
            } catch (MalformedURLException e)
            {
                e.printStackTrace();
            } catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    };


    //将单引号转义，防止查询条件被篡改
    private static String escapeSql(String value)
    {
        // "O'Neil" becomes "O''Neil", which stays inside the quoted literal of the condition.
        return value==null?null:value.replace("'","''");
    }


    //将值按URL编码，防止'&'、'#'、'+'等字符改变请求的参数
    private static String encodeUrl(String value)
    {
        try
        {
            // String.valueOf turns a null value into the text "null" instead of throwing.
            return URLEncoder.encode(String.valueOf(value),"utf-8");
        } catch (UnsupportedEncodingException e)
        {
            throw new IllegalStateException(e);
        }
    }


    //根据用户名、邮箱或者手机号获取用户名(不一定是本人)
    public String getUserNameByUid(String Uid)
    {
        columns="username";
        table="user";
        String safeUid=escapeSql(Uid);
        // Uid "bob" gives: where username='bob' or email='bob' or phone='bob'.
        condition="where username='"+safeUid+"' or email='"+safeUid+"' or phone='"+safeUid+"'";//设置查询属性
        Thread thread=new Thread(thread_query);
        thread.start();
        while(thread.isAlive());//等待异步线程完成接下来的工作
        // null when the request failed or threw; otherwise the raw text the server returned.
        return resultSet;
    }


    //根据用户名、邮箱或者手机号获取邮箱(不一定是本人)
    public String getEmailByUid(String Uid)
    {
        columns="email";
        table="user";
        String safeUid=escapeSql(Uid);
        condition="where username='"+safeUid+"' or email='"+safeUid+"' or phone='"+safeUid+"'";//设置查询属性
        Thread thread=new Thread(thread_query);
        thread.start();
        while(thread.isAlive());//等待异步线程完成接下来的工作
        return resultSet;
    }


    //根据用户名、邮箱或者手机号获取电话号码(不一定是本人)
    public String getPhone(String Uid)
    {
        columns="phone";
        table="user";
        String safeUid=escapeSql(Uid);
        condition="where username='"+safeUid+"' or email='"+safeUid+"' or phone='"+safeUid+"'";//设置查询属性
        Thread thread=new Thread(thread_query);
        thread.start();
        while(thread.isAlive());//等待异步线程完成接下来的工作
        return resultSet;
    }


    /*
    function：获取用户头像图片
    param[in]：username(String)用户名
    return：(Bitmap)下载得到的头像图片
     */
    public Bitmap imageFileDownload(String username)
    {
        // Shares the username field with imageFileUpload; it is set before start() so the worker
        // sees it.
        this.username=username;
        Thread thread=new Thread(thread_downloadHeadpartraitFile);
        thread.start();
        while(thread.isAlive());
        // null when the request failed, threw, or returned bytes that BitmapFactory could not
        // decode.
        return out_bitmap;
    }


    //下载用户头像文件以便显示
    private Thread thread_downloadHeadpartraitFile=new Thread()
    {
        @Override
        public void run()
        {
            out_bitmap=null;//下载失败时不返回上一次的头像
            //设置服务器路径
            String url=null;
            try
            {
                // The name is URL-encoded for the path, so "a b" requests /headpartrait/a+b.png.
                url="http://"+server+"/headpartrait/"+ URLEncoder.encode(username,"utf-8")+".png";
            } catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
            }
            try
            {
                URL u=new URL(url);
                HttpURLConnection urlConnection=(HttpURLConnection)u.openConnection();
                urlConnection.setRequestProperty("Charaset", "utf-8");
                urlConnection.setRequestMethod("GET");
                urlConnection.connect();
                int retcode=urlConnection.getResponseCode();
                if(retcode==HttpURLConnection.HTTP_OK)
                {
                    isError=false;
                }
                else
                {
                    isError=true;
                    return;
                }
                InputStream inputStream=urlConnection.getInputStream();
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                // Copies the body in 1 KB chunks until read returns -1, then decodes the whole
                // byte array in one step.
                byte[] buffer = new byte[1024];
                int len = 0;
                while( (len = inputStream.read(buffer)) != -1 )
                {
                    byteArrayOutputStream.write(buffer, 0, len);
                }
                byte[] data = byteArrayOutputStream.toByteArray();
                byteArrayOutputStream.close();
                inputStream.close();
                //系统下载得到头像文件以后再将字节流转换为bitmap
                out_bitmap=BitmapFactory.decodeByteArray(data, 0, data.length);
            } catch (MalformedURLException e)
            {
                e.printStackTrace();
            } catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    };
}
