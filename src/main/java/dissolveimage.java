/*
 * Cycles through a numbered list of same-size GIF or JPEG images, dissolving each into the next a
 * few pixels at a time. init reads the parameters, counts the images and prepares an offscreen
 * buffer; run waits for loading, validates sizes and the info parameter, grabs every image's
 * pixels into dt, then loops forever copying pixels of the next image into isle, which backs a
 * MemoryImageSource image. update redraws that image into offi, and paint shows offi only while
 * durum is 2. The mouse handlers use crr to pick the status text, cursor and link.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Container;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.net.URL;

public class dissolveimage extends Applet implements Runnable {
  /**
   * durum is the state paint reads: 0 loading, 1 images failed or absent, 2 animating, 3 sizes
   * differ, 4 info mismatch.
   */
  Thread rn;Color bgc;int bgi;int i;int j;int num;int durum;int cw;int ch;int dly;
  int fd;int ci=1;int md;int md2;int cit;int wp=100;int tm;int crr=1;int w;int h;
  int X;int Y;int sc;int inout;Image img[];Image oi;Image offi;String bs="";String errstr="";
  String regcode="";String target_frame="_self";String infostr="";String ialign="";String ivalign="";
  MediaTracker tracker;String links[];String stb[];int [] imgw;int [] imgh;PixelGrabber pg;int [][] dt;
  /**
   * isle holds the displayed pixels; ait records, per pixel, which image number it currently
   * shows.
   */
  MemoryImageSource MIS;Graphics offg2;int [] isle;int [] ait;boolean rg=false;boolean whb=false;int[] cusi;
  URL u;int [] dur;Frame frm;Container container;
  public void init(){
    // Delays feed Thread.sleep, so they are milliseconds; bgcolor is parsed as hex and defaults to
    // black.
    w=-1;h=-1;whb=false;setBackground(Color.white);bgi=fi(getParameter("bgcolor"),16,0x000000);dly=fi(getParameter("transition_delay"),10,100);
    wp=fi(getParameter("delay"),10,1000);sc=fi(getParameter("step_count"),10,20);bgc=new Color(bgi);cusi=new int[100];
    tracker=new MediaTracker(this);i=1;
    regcode=getParameter("regcode");if(regcode!=null && regcode.equals("REGCODE_PLACEHOLDER")) rg=true;
    if(getParameter("target_frame")!=null) target_frame=getParameter("target_frame");infostr=getParameter("info");ivalign=getParameter("image_valign");
    ialign=getParameter("image_align");
    // Counts consecutive image parameters ending in .gif or .jpg; with image1 and image2 set, i
    // reaches 3 at the missing image3 and num becomes 2.
    while(true){
      bs=getParameter("image"+i);
      if(bs==null){i--;if(i<0)i=0;break;}
      if(bs.endsWith(".gif")||bs.endsWith(".jpg")){
        i++;
      }else{i--;if(i<0)i=0;break;}
    }
    num=i;
    img=new Image[num+1];links=new String[num+1];stb=new String[num+1];imgw=new int[num+1];imgh=new int[num+1];
    dur=new int[num+1];
    for(i=1;i<=num;i++){
      img[i]=getImage(getCodeBase(),getParameter("image"+i));tracker.addImage(img[i],i%5);
      links[i]=getParameter("link"+i);stb[i]=getParameter("status_bar_msg"+i);
      // dur marks whether image i has a usable link; null, "", " " and "no" all mean none.
      if(links[i]==null) dur[i]=0;
      else{ dur[i]=1;
        if(links[i].equals("")||links[i].equals(" ")||links[i].equals("no")) dur[i]=0;
      }
    }
    show();w=size().width;h=size().height;
    // Filling with bgc makes the margins around a smaller image show the background colour.
    offi=createImage(w,h);offg2=offi.getGraphics();offg2.setColor(bgc);offg2.fillRect(0,0,w,h);durum=0;
    // The enclosing Frame is kept so smc and mouseExit can change the cursor.
    container=getParent();while(!(container instanceof Frame)) container=container.getParent();
    frm=(Frame)container;whb=true;
  }
  public int fi(String s,int r,int nc){    // parses s in radix r, returns nc if it can't be parsed
    try{return Integer.parseInt(s,r);}catch(Exception e){return nc;}
  }
  public void ssts(){
    if(whb){
      // Status text is only set while the pointer is inside the applet.
      if(inout==1){
        if(!rg){showStatus("  Unregistered version of Dissolve Image Java applet. URL: applets.example");return;}
        if(stb[crr]!=null)
        showStatus(stb[crr]);
      }
    }
  }
  public void smc(){
    if(whb){
      if(inout==1){
        if(dur[crr]==0){frm.setCursor(Frame.DEFAULT_CURSOR);}
        else{frm.setCursor(Frame.HAND_CURSOR);}
      }
    }
  }
  public boolean mouseEnter(Event evt,int x,int y){
    inout=1;
    if(whb){
      // Until animation starts (durum 2) entering changes nothing.
      if(durum!=2) return true;
      if(num<=0) return true;
      ssts();repaint();smc();
    }
    return true;
  }
  public boolean mouseExit(Event evt,int x,int y){
    inout=0;
    showStatus("");
    frm.setCursor(Frame.DEFAULT_CURSOR);
    return true;
  }
  public boolean mouseUp(Event evt,int x,int y){
    if(whb){
      if(num<=0||dur[crr]==0) return true;
      try{
        if(links[crr].startsWith("http://")) u=new URL(links[crr]);
        else u=new URL(getCodeBase(),links[crr]);
      }catch(Exception e){return true;}
      getAppletContext().showDocument(u,target_frame);
    }
    return true;
  }
  public void update(Graphics g){
    if(whb){
      // Flushing makes the next draw rebuild oi from isle's current values before it is copied
      // into offi at the aligned offset.
      if(oi!=null){oi.flush();offg2.drawImage(oi,X,Y,null);}
      paint(g);
    }
  }
  public void paint(Graphics g){
    if(whb){
      if(durum==2){
        g.drawImage(offi,0,0,this);
        return;
      }
      g.setColor(Color.white);g.fillRect(0,0,w,h);g.setColor(Color.black);
      if(durum==0){
        g.drawString("Loading...",10,20);
      }
      if(durum==1){
        g.drawString("Images",10,20);g.drawString("not found.",10,36);
      }
      if(durum==3){
        g.drawString("Images must be",10,20);g.drawString("the same size.",10,36);
      }
      if(durum==4){
        g.drawString("Info parameter",10,20);g.drawString("error.",10,36);
      }
    }
  }
  public void start(){
    if(rn==null || !rn.isAlive()) rn=new Thread(this);
    rn.start();
  }
  public void stop(){if(rn!=null){rn.stop();rn=null;}}
  public void destroy(){rn=null;}
  public void run(){
    durum=0;
    // A load error or zero images stops the thread with the "not found" text.
    try{tracker.waitForAll();}catch(InterruptedException ex){;}
    if(tracker.isErrorAny()||num==0){
      durum=1;repaint();return;
    }
    for(i=1;i<=num;i++){
      imgw[i]=img[i].getWidth(this);imgh[i]=img[i].getHeight(this);
      if(i>1){
        // Each image is compared with the previous one, so any size difference stops with durum 3.
        if(imgw[i]!=imgw[i-1] || imgh[i]!=imgh[i-1]){durum=3;repaint();return;}
      }
      cw=imgw[i];ch=imgh[i];
    }
    if(ialign!=null){
      if(cw<w){
        X=0;
        if(ialign.equals("center")) X=(w-cw)/2;
        if(ialign.equals("right")) X=w-cw;
      }else{
        X=0;
        // For an image wider than the applet, centre shifts left: w=100, cw=140 gives X=-20.
        if(ialign.equals("center")) X=-1*((cw-w)/2);
        if(ialign.equals("right")) X=w-cw;
      }
    }
    // Y only moves when the image is shorter than the applet; otherwise it stays at the top.
    if(ivalign!=null){
      if(ch<h){
        if(ivalign.equals("center")) Y=(h-ch)/2;
        if(ivalign.equals("bottom")) Y=h-ch;
      }
    }
    // Rows of dt are indexed by image number, so row 0 is unused.
    dt=new int[num+1][cw*ch];isle=new int[cw*ch];ait=new int[cw*ch];
    MIS=new MemoryImageSource(cw,ch,isle,0,cw);
    for(i=1;i<=num;i++){
      pg=new PixelGrabber(img[i].getSource(),0,0,cw,ch,dt[i],0,cw);
      try{pg.grabPixels();}catch(Exception ex){;}
    }
    for(i=0;i<cw*ch;i++){
      isle[i]=dt[1][i];
      ait[i]=1;
    }
    oi=createImage(MIS);
    if(infostr==null){
      durum=4;repaint();
      return;
    }else{
      if(!infostr.equals("Applet by Sample Author,applets.example")){
        durum=4;repaint();
        return;
      }
    }
    durum=2;repaint();
    // fd counts the steps left in the current transition; ci counts completed transitions.
    fd=sc;i=0;ci=0;cit=-1;
    long kat=0;
    while(true){
      // The first frame of each transition waits the hold time wp, later frames the shorter dly.
      if(cit!=ci){
        cit=ci;tm=wp;
      }else tm=dly;
      try{Thread.sleep(tm);}catch(InterruptedException e){e.printStackTrace();}
      // md is the outgoing image, md2 the incoming one, wrapping: num=3, ci=2 gives md=3, md2=1.
      md=ci%num+1;md2=md%num+1;
      i=0;int sayac=0;int sayac2=0;
      // Past halfway the incoming image owns status and cursor: with sc=20 that is once fd drops
      // to 9.
      if(fd<sc/2){
        crr=md2;ssts();smc();
      }else crr=md;
      // kat is a random position from 1 to fd among the block's unswitched pixels.
      kat=Math.round(Math.ceil(Math.random()*fd));
      // in each block of sc pixels, switch the kat-th pixel still showing the current image to the next image
      do{if(ait[i+sayac2]==md){sayac++;}
        if(sayac>=kat){
          isle[i+sayac2]=dt[md2][i+sayac2];
          ait[i+sayac2]=md2;
          i+=sc;
          sayac2=0;sayac=0;kat=Math.round(Math.ceil(Math.random()*fd));
        }else sayac2++;
      }while(i+sayac2<cw*ch);
      // With one pixel per block switched per frame, a block is fully switched after sc frames,
      // when fd resets and the next transition begins.
      fd--;if(fd==0){fd=sc;ci++;}
      repaint();
    }
  }
}
