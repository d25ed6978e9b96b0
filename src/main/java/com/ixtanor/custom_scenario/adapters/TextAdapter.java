/*
 * Drives a line-based text exchange over a Netty TCP connection and can switch it to TLS once the
 * client sends "starttls". open connects with a pipeline of string decoder, string encoder and one
 * shared inbound handler, and send writes a message with a newline appended. The handler stores
 * each incoming message in lastRead and wakes receive, which waits up to five seconds on the
 * shared lock. After "starttls" is sent, the next incoming message makes the handler put an
 * SslHandler at the front of the pipeline, and the following send waits for that handshake before
 * writing.
 */
package com.ixtanor.custom_scenario.adapters;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.PooledByteBufAllocator;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.string.StringDecoder;
import io.netty.handler.codec.string.StringEncoder;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslHandler;
import io.netty.util.concurrent.Future;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLParameters;

public class TextAdapter implements AutoCloseable {
    private static final long RESPONSE_TIMEOUT = 5000L;
    private static final String START_TLS = "starttls";
    
    /**
     * The codec instances are static, so the pipelines of every adapter share them.
     */
    private static final StringDecoder DECODER = new StringDecoder();
    private static final StringEncoder ENCODER = new StringEncoder();
    /**
     * One handler instance is reused for every connection this adapter opens, which is why it is
     * marked sharable.
     */
    private final TextAdapterHandler clientHandler = new TextAdapterHandler();
    /**
     * Set on the event loop thread by the handler and consumed by the next send.
     */
    private Future<Channel> handshakeFuture;
    /**
     * Latest incoming message; null means nothing is waiting to be received.
     */
    private String lastRead;
    private Channel channel;
    private String peerHost;
    private int peerPort;
    private final Object lock = new Object();
    
    /**
     * None until "starttls" is sent, Requested until the next message arrives, then Handled, so
     * the TLS upgrade happens at most once per adapter.
     */
    private enum TlsPhase{
        None,
        Requested,
        Handled
    }
    private TlsPhase tlsPhase = TlsPhase.None;
    
    private EventLoopGroup eventLoopGroup;
    
        
    public TextAdapter(){
        eventLoopGroup = new NioEventLoopGroup();
    }
    
    public void open(String host, int port) throws InterruptedException{

        // Host and port are kept for the TLS engine built later, which checks the server
        // certificate against this host.
        peerHost = host;
        peerPort = port;

        // close() shut the event loop group down; the next open starts a new one.
        if (eventLoopGroup.isShuttingDown()) {
            eventLoopGroup = new NioEventLoopGroup();
        }

        Bootstrap b = new Bootstrap();
        b.group(eventLoopGroup)
         .channel(NioSocketChannel.class)
         .handler(new ChannelInitializer<SocketChannel>(){
             @Override
             protected void initChannel( SocketChannel ch ){
                 ChannelPipeline pipeline = ch.pipeline();
                 pipeline.addLast( TextAdapter.DECODER );
                 pipeline.addLast( TextAdapter.ENCODER );
                 pipeline.addLast( clientHandler );
             }});

        // Blocks until the connection is made; a failed connect surfaces as an exception from
        // sync.
        channel = b.connect(host, port).sync().channel();
    }
    
    public void send(String msg) throws InterruptedException{
        // Any later message must go out through a finished TLS handshake, so send blocks on it
        // first.
        if (handshakeFuture!=null){
            handshakeFuture.sync();
            handshakeFuture=null;
        }
        
        // A stale reply is dropped so receive returns only what arrives after this message.
        lastRead = null;
        
        // The match is exact and case-sensitive.
        if (START_TLS.equals(msg))
            tlsPhase = TlsPhase.Requested;
        
        // sync waits until the write has completed.
        channel.writeAndFlush(msg+"\n").sync();
    }

    
    public String receive() throws InterruptedException{
        String ret;
        synchronized(lock){
            // A message that arrived before receive was called is returned at once; otherwise this
            // waits at most RESPONSE_TIMEOUT and returns null if nothing came.
            if (lastRead==null)
                lock.wait(RESPONSE_TIMEOUT);
            ret=lastRead;
            // Each message is handed out only once.
            lastRead=null;
        }

        return ret;
    }
    
    /**
     * For example, receive("220") returns "220 ready" but throws an AssertionError reading
     * "expected '220' but got 'null'" on timeout.
     */
    public String receive(String checkBeginning) throws InterruptedException{
        String s=receive();
        if (s!=null && s.startsWith(checkBeginning))
            return s;
        
        throw new AssertionError(String.format("expected '%s' but got '%s'", checkBeginning, s));
        
    }
    
    @Override
    public void close(){
        if (channel!=null){
            channel.close();
            channel=null;
        }
        // A shut-down group cannot be reused, so open builds a fresh one.
        eventLoopGroup.shutdownGracefully();
    }


    @ChannelHandler.Sharable
    private class TextAdapterHandler extends SimpleChannelInboundHandler<String> {

        @Override
        protected void channelRead0( ChannelHandlerContext ctx, String msg ){
            
            // The first message after "starttls" is the server's plaintext answer to it; only then
            // is encryption inserted for the bytes that follow.
            if (TlsPhase.Requested.equals(tlsPhase)){
                tlsPhase = TlsPhase.Handled;
                
                try {
                    SslContext sslCtx = SslContext.newClientContext();
                    
                    SSLEngine engine = sslCtx.newEngine(PooledByteBufAllocator.DEFAULT, peerHost, peerPort);
                    SSLParameters sslParams = engine.getSSLParameters();
                    sslParams.setEndpointIdentificationAlgorithm("HTTPS");
                    engine.setSSLParameters(sslParams);
                    SslHandler sslHandler = new SslHandler(engine);
                    
                    // Placed first so encryption sits below the string codec.
                    ctx.pipeline().addFirst("ssl", sslHandler);

                    // Published for send, which waits on it before the next write.
                    handshakeFuture=sslHandler.handshakeFuture();
                    
                } catch (SSLException ex) {

                }
            }
            // The "starttls" answer is also delivered to receive.
            synchronized(lock){
                lastRead=msg;
                lock.notifyAll();
            }
        }

        @Override
        public void exceptionCaught( ChannelHandlerContext ctx, Throwable cause ) {
            // Closing the channel on an error means a pending receive ends with null after its
            // timeout.
            ctx.close();
        }
        
    }
}
