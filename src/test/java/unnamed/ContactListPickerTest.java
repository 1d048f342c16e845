package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ContactListPickerTest {

  @Test
  public void phoneBookContactIsListedWithItsNumber() throws Exception {
    RecordStoreTest.setUpDevice();
    // saved to the device phone book the way a received vCard is saved
    PimSerializer.importVcard("BEGIN:VCARD\r\nVERSION:2.1\r\nN:Smith;Anna\r\nTEL;CELL:+15550100001\r\nEND:VCARD\r\n");
    ContactListPicker picker = new ContactListPicker();
    picker.startLoading();
    String number = null;
    for (int i = 0; i < 100 && number == null; i++) {
      Thread.sleep(50);
      int row = picker.names.indexOf("Anna Smith");
      try {
        number = row < 0 ? null : picker.getSubtitle(row);
      } catch (ArrayIndexOutOfBoundsException e) {
        // the loader has not added the detail yet
      }
    }
    assertEquals("+15550100001", number);
  }
}
