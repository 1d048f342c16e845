package unnamed;

import org.junit.Test;

public class ZzMenuScratchTest implements ValueVisitor {
  int got = -5;
  public void visit(MenuForm m, int v) { got = v; }
  public boolean accept(int v) { return false; }

  @Test
  public void menu() throws Exception {
    TableViewDialogTest.setUpCanvas();
    RootContainer root = new RootContainer();
    root.setBounds(0, 0, 240, 320);
    root.removeFromScreen();
    Widget frame = new Widget();
    frame.setBounds(0, 0, 240, 320);
    root.addChild(frame);
    MenuForm menu = new MenuForm(null, this, new int[]{1016, 1033}, null, 1);
    menu.show(frame);
    App.getInstance().keyPressed(-2, 0);
    App.getInstance().keyPressed(-5, 4);
    System.out.println("GOT " + got);
  }
}
