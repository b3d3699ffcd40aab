package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import org.junit.After;
import org.junit.Test;

public class MenuJobsTest
{
  private Phone phone;

  @After
  public void tearDown() {
    if (phone != null) {
      phone.stop();
    }
  }

  @Test
  public void startEndsOnTitleAndAKeyOpensTheMainMenu() throws Exception {
    Phone.clearStores();
    phone = Phone.atTitle();
    assertNotNull(get(phone.game, "sprite.currentImage"));
    assertEquals(7, num(phone.gameClass("unnamed.Hero"), "entryCount"));
    phone.key(SELECT);
    phone.waitFor(1);
    assertEquals("with no save the menu opens on 重新开始", 1, num(phone.game, "cursor"));
  }
}
