/*
 * Drives the dissolveimage applet end to end through AppletPage. Each test writes solid-colour
 * images and an HTML page into a JUnit temporary folder, opens the page in a real Frame, then
 * polls the applet's fields or screen captures until an expected state appears. Because open first
 * calls close, one test can open several pages in a loop. The Robot screen checks need a display
 * that is not headless.
 */
import static org.junit.Assert.*;
import java.awt.*;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.URL;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;
import org.junit.*;
import org.junit.rules.TemporaryFolder;

// Each test writes a page and its images, opens it with the page viewer and reads what the applet shows or does.
public class DissolveImageTest {
  /**
   * Most pages include this; showsErrorScreens expects durum 4 when it is missing or when info is
   * just 'Applet'.
   */
  static final String INFO="<param name=info value='Applet by Sample Author,applets.example'>";
  @Rule public TemporaryFolder dir=new TemporaryFolder();
  AppletPage page;dissolveimage a;

  /**
   * Takes name/value pairs, so p("delay","3000") gives <param name=delay value='3000'>; an odd
   * count throws at kv[k+1].
   */
  static String p(String... kv){
    String s="";
    for(int k=0;k<kv.length;k+=2) s+="<param name="+kv[k]+" value='"+kv[k+1]+"'>";
    return s;
  }
  /**
   * The format comes from the last three characters of the name, so "c.jpg" is written as jpg.
   */
  void img(String name,int w,int h,int rgb) throws IOException{
    BufferedImage b=new BufferedImage(w,h,BufferedImage.TYPE_INT_RGB);
    Graphics g=b.getGraphics();g.setColor(new Color(rgb));g.fillRect(0,0,w,h);
    ImageIO.write(b,name.substring(name.length()-3),new File(dir.getRoot(),name));
  }
  void open(int w,int h,String params) throws Exception{
    // Disposes any page left by an earlier loop pass, so only one frame is ever open.
    close();
    File f=new File(dir.getRoot(),"page.html");
    Files.writeString(f.toPath(),"<applet code='dissolveimage.class' width="+w+" height="+h+">"+params+"</applet>");
    page=new AppletPage(f);a=(dissolveimage)page.applet;
  }
  @After public void close(){if(page!=null){page.applet.stop();page.frame.dispose();page=null;}}
  static void waitFor(BooleanSupplier c) throws InterruptedException{
    // Polls every 100 ms and fails after 300 tries, about 30 seconds.
    for(int t=0;!c.getAsBoolean();t++){assertTrue("timed out",t<300);Thread.sleep(100);}
  }
  BufferedImage shot(){
    // Captures only the applet's on-screen area, so pixel (x,y) is relative to the applet's
    // top-left corner.
    try{return new Robot().createScreenCapture(new Rectangle(a.getLocationOnScreen(),a.getSize()));}
    catch(AWTException e){throw new RuntimeException(e);}
  }
  boolean secondTextLine(){    // dark pixels where the error screens write their second line
    BufferedImage s=shot();
    // Only the blue byte is tested, so any colour whose blue is below 0x80 counts as dark.
    for(int y=28;y<38;y++) for(int x=10;x<60;x++) if((s.getRGB(x,y)&0xff)<0x80) return true;
    return false;
  }
  void mouse(int id) throws Exception{
    // Runs on the event thread and waits, so the applet's handler has finished before the
    // assertions.
    EventQueue.invokeAndWait(()->a.dispatchEvent(new MouseEvent(a,id,0,0,5,5,1,false,MouseEvent.BUTTON1)));
  }

  @Test public void dissolvesFirstImageIntoSecond() throws Exception{
    img("a.gif",20,10,0xff0000);img("b.gif",20,10,0x0000ff);
    open(40,30,INFO+p("image1","a.gif","image2","b.gif","bgcolor","00ff00","delay","3000","transition_delay","10","step_count","4"));
    waitFor(()->a.durum==2);
    for(int v:a.isle) assertEquals(0xffff0000,v);
    waitFor(()->a.ci==1);
    for(int v:a.isle) assertEquals(0xff0000ff,v);
    waitFor(()->shot().getRGB(5,5)==0xff0000ff);
    // (39,29) is the bottom-right pixel of the 40x30 applet, outside the 20x10 image, so it must
    // show the bgcolor green.
    assertEquals(0xff00ff00,shot().getRGB(39,29));
  }

  @Test public void placesImageByAlignment() throws Exception{
    img("a.gif",20,10,0xff0000);img("wide.gif",140,10,0xff0000);
    // Each row is image, align, valign, expected X, expected Y. In a 100x60 applet a 20x10 image
    // centred gives (100-20)/2=40 and (60-10)/2=25, and the 140-wide image centred gives
    // (100-140)/2=-20.
    String[][] cases={{"a.gif","center","center","40","25"},{"a.gif","right","bottom","80","50"},{"wide.gif","center","top","-20","0"}};
    for(String[] c:cases){
      open(100,60,INFO+p("image1",c[0],"image_align",c[1],"image_valign",c[2]));
      waitFor(()->a.durum==2);
      assertEquals(Integer.parseInt(c[3]),a.X);assertEquals(Integer.parseInt(c[4]),a.Y);
      // X can be negative, so the check moves to column 0, which is still inside the image.
      waitFor(()->shot().getRGB(Math.max(a.X,0),a.Y)==0xffff0000);
    }
  }

  @Test public void showsErrorScreens() throws Exception{
    img("a.gif",20,10,0xffffff);img("big.gif",30,10,0xffffff);img("c.jpg",20,10,0xffffff);
    // Each row pairs a page with the expected durum: a 30-wide second image gives 3, a missing or
    // bare info gives 4, and a second image that was never written gives 1.
    Object[][] cases={{INFO+p("image1","a.gif","image2","big.gif"),3},{p("image1","a.gif"),4},
      {p("image1","a.gif","info","Applet"),4},{INFO+p("image1","a.gif","image2","missing.gif"),1}};
    for(Object[] c:cases){
      open(100,60,(String)c[0]);
      waitFor(()->a.durum==(int)c[1]&&secondTextLine());
    }
    // d.png is never written, yet the test expects durum 2 and num equal to 2.
    open(100,60,INFO+p("image1","a.gif","image2","c.jpg","image3","d.png","image4","a.gif"));
    waitFor(()->a.durum==2);
    assertEquals(2,a.num);
  }

  @Test public void clickOpensLinkAndCursorShowsIt() throws Exception{
    img("a.gif",20,10,0);
    // showDocument in AppletPage prints to System.out, so output is captured per case and restored
    // in finally.
    PrintStream out=System.out;
    try{
      for(String[] c:new String[][]{{"next.html","main"},{"next.html",null},{"no","main"},{null,"main"}}){
        String link=c[0];
        ByteArrayOutputStream b=new ByteArrayOutputStream();System.setOut(new PrintStream(b,true));
        open(100,60,INFO+p("image1","a.gif")+(c[1]==null?"":p("target_frame",c[1]))+(link==null?"":p("link1",link)));
        waitFor(()->a.durum==2);
        mouse(MouseEvent.MOUSE_ENTERED);mouse(MouseEvent.MOUSE_RELEASED);
        boolean linked="next.html".equals(link);
        // Only "next.html" counts as a link; when target_frame is omitted, the expected target is
        // _self.
        assertEquals(linked?"showDocument "+new URL(page.base,link)+" "+(c[1]==null?"_self":c[1]):"",b.toString().trim());
        assertEquals(linked?Cursor.HAND_CURSOR:Cursor.DEFAULT_CURSOR,page.frame.getCursor().getType());
      }
    }finally{System.setOut(out);}
  }

  @Test public void statusBarShowsUnregisteredNotice() throws Exception{
    img("a.gif",20,10,0);
    open(100,60,INFO+p("image1","a.gif","status_bar_msg1","Hello"));
    waitFor(()->a.durum==2);
    mouse(MouseEvent.MOUSE_ENTERED);
    assertTrue(page.status.getText().contains("Unregistered version"));
    mouse(MouseEvent.MOUSE_EXITED);
    assertEquals("",page.status.getText());
  }

  @Test public void stopEndsAnimationAndStartResumesIt() throws Exception{
    img("a.gif",20,10,0);img("b.gif",20,10,0xffffff);
    open(100,60,INFO+p("image1","a.gif","image2","b.gif","delay","2000","transition_delay","10","step_count","4"));
    waitFor(()->a.durum==2);
    // The thread is taken before stop so that join can confirm it ended; ci is then 0 until start
    // brings it back to 1.
    Thread t=a.rn;a.stop();t.join(10000);
    assertFalse(t.isAlive());assertEquals(0,a.ci);
    a.start();
    waitFor(()->a.ci==1);
  }
}
