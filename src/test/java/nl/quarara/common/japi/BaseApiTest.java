package nl.quarara.common.japi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.AS400PackedDecimal;
import com.ibm.as400.access.AS400Text;
import com.ibm.as400.access.AS400ZonedDecimal;
import com.ibm.as400.access.ProgramParameter;

import electric.xml.Document;
import electric.xml.Element;

import java.math.BigDecimal;
import java.util.concurrent.atomic.AtomicInteger;

import nl.quarara.util.AS400Enhanced;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.IbmIStandIn;

public class BaseApiTest {

    static IbmIStandIn ibmI;
    static AS400Enhanced system;

    /** An adapter as a caller writes one, with its parameters set by the test. */
    static class TestAdapter extends BaseApi {
        /**
         * Empty by default, so a test that sets nothing calls its program with no parameters.
         */
        ProgramParameter[] parameters = new ProgramParameter[0];
        /**
         * Stays null until handleOutputFromCall runs, which lets a test tell whether output
         * handling happened.
         */
        ProgramParameter[] handedBack;
        String userSpaceName;

        TestAdapter(String program) {
            super(system, "TESTLIB", program);
        }

        public ProgramParameter[] createInputParameterList() {
            return parameters;
        }

        public void handleOutputFromCall(ProgramParameter[] parmList) {
            handedBack = parmList;
        }

        public void setUserSpaceName(String spaceName) {
            userSpaceName = spaceName;
            // Replaces the whole parameter list with the 20-byte space name, so a program used
            // through getXMLResult sees that name as its only parameter.
            parameters = new ProgramParameter[] {new ProgramParameter(stringToByte(spaceName, 20))};
        }
    }

    @BeforeClass
    public static void startIbmI() throws Exception {
        ibmI = new IbmIStandIn();
        system = new AS400Enhanced("localhost", "TESTER", "secret".toCharArray());
        system.setServicePort(AS400.SIGNON, ibmI.getSignonPort());
        system.setServicePort(AS400.COMMAND, ibmI.getCommandPort());
    }

    @Test
    public void convertsFieldsToAndFromTheSystemFormats() {
        TestAdapter api = new TestAdapter("NONE");
        // "AB" aligned right in 5 bytes and padded with '0' gives "000AB"; the next line shows
        // that a longer value is cut to the field length.
        assertEquals("000AB", api.byteToString(api.stringToByte("AB", 5, BaseApi.ALIGN_RIGHT, '0'), 0, 5));
        assertEquals("ABC", api.byteToString(api.stringToByte("ABCDEF", 3), 0, 3));
        byte[] buffer = new byte[8];
        // The return value is the field length, 4, not the end offset 6; bytes 2 to 5 hold "XY"
        // and two blanks.
        assertEquals(4, api.stringToByte("XY", 4, BaseApi.ALIGN_LEFT, buffer, 2));
        assertEquals("XY  ", api.byteToString(buffer, 2, 4));

        BigDecimal amount = new BigDecimal("-123.45");
        // Packed 5,2 takes (5+1)/2 = 3 bytes: the digits 12345, then the sign nibble D for
        // negative.
        assertArrayEquals(new byte[] {0x12, 0x34, 0x5D}, api.bigDecimalToByte(amount, 5, 2, BaseApi.PACKED));
        assertEquals(amount, api.byteToBigDecimal(api.bigDecimalToByte(amount, 5, 2, BaseApi.PACKED), 5, 2, BaseApi.PACKED));
        assertEquals(amount, api.byteToBigDecimal(api.bigDecimalToByte(amount, 7, 2, BaseApi.ZONED), 7, 2, BaseApi.ZONED));
        // Writes "42.1" as packed 5,1 at offset 3 and returns 3, the bytes used; this overwrites
        // part of the text from above.
        assertEquals(3, api.bigDecimalToByte("42.1", 5, buffer, 3, 1, BaseApi.PACKED));
        assertEquals(new BigDecimal("42.1"), api.byteToBigDecimal(buffer, 3, 5, 1, BaseApi.PACKED));
    }

    @Test
    public void readsAndWritesRequestXml() {
        TestAdapter api = new TestAdapter("NONE");
        Element root = new Document("<Request><Amount>12.50</Amount></Request>").getRoot();
        assertEquals("", api.getElementValueAsString(root, "Name"));
        // assertEquals on BigDecimal also compares scale, so a missing element must give zero with
        // scale 0, and 12.50 below must keep scale 2.
        assertEquals(BigDecimal.ZERO, api.getElementValueAsBigDecimal(root, "Count"));
        assertEquals(new BigDecimal("12.50"), api.getElementValueAsBigDecimal(root, "Amount"));
        BaseApi.setElementValue(root, "Amount", "7");
        // Output is missing, so getElement creates it, appended after Amount.
        Element added = BaseApi.getElement(root, "Output");
        BaseApi.setElementValue(added, "Name", "first");
        // A second set replaces the text rather than adding a second Name element.
        BaseApi.setElementValue(added, "Name", "second");
        assertEquals("<Request><Amount>7</Amount><Output><Name>second</Name></Output></Request>", root.toString());
    }

    @Test
    public void answersAnXmlRequestWithTheDefaultError() throws Exception {
        String answer = new TestAdapter("NONE").processXMLRequest(
             "<Request><In>1</In><OutputArguments><Old>x</Old></OutputArguments></Request>");
        // The default answer keeps the input elements, drops the old contents of OutputArguments
        // and puts the Error element there.
        assertEquals("<Request><In>1</In><OutputArguments><Error>API Adapter class does not implement the processXMLRequest method"
             + "</Error></OutputArguments></Request>", answer);
    }

    @Test
    public void executesAProgramAndDecodesItsOutput() {
        // TESTLIB/CALC echoes its text, multiplies the packed input by the zoned one and adds 1 to the zoned one.
        ibmI.register("TESTLIB", "CALC", p -> {
            // Packed 7,2 is 4 bytes and zoned 3,0 is 3 bytes, matching the parameters built below.
            BigDecimal packed = (BigDecimal) new AS400PackedDecimal(7, 2).toObject(p[1]);
            BigDecimal zoned = (BigDecimal) new AS400ZonedDecimal(3, 0).toObject(p[2]);
            System.arraycopy(p[0], 0, p[3], 0, 10);
            // 2.50 × 4 = 10.00, written as packed 9,2 into the five-byte output parameter p[4].
            new AS400PackedDecimal(9, 2).toBytes(packed.multiply(zoned), p[4], 0);
            new AS400ZonedDecimal(3, 0).toBytes(zoned.add(BigDecimal.ONE), p[2], 0);
        });
        TestAdapter api = new TestAdapter("CALC");
        api.parameters = new ProgramParameter[] {
             new ProgramParameter(api.stringToByte("hello", 10, BaseApi.ALIGN_LEFT)),
             new ProgramParameter(api.bigDecimalToByte(new BigDecimal("2.50"), 7, 2, BaseApi.PACKED)),
             new ProgramParameter(api.bigDecimalToByte(new BigDecimal(4), 3, 0, BaseApi.ZONED), 3),
             new ProgramParameter(10),
             new ProgramParameter(5)
        };
        assertTrue(api.execute());
        assertEquals("", api.getCallError());
        assertNull(api.getAS400Messages());
        // The array passed to handleOutputFromCall is the very one createInputParameterList
        // returned, and the output is read from it.
        assertSame(api.parameters, api.handedBack);
        assertEquals("hello     ", api.byteToString(api.getProgramParameterOutputData(3), 0, 10));
        assertEquals(new BigDecimal("10.00"), api.byteToBigDecimal(api.getProgramParameterOutputData(4), 9, 2, BaseApi.PACKED));
        assertEquals(new BigDecimal(5), api.byteToBigDecimal(api.getProgramParameterOutputData(2), 3, 0, BaseApi.ZONED));
    }

    @Test
    public void reportsAFailedCallAndClearsItOnTheNextGoodOne() {
        TestAdapter api = new TestAdapter("MISSING");
        assertFalse(api.execute());
        assertEquals("CPF9811", api.getAS400Messages()[0].getID());
        assertEquals("Error(0)=Program MISSING in library TESTLIB not found.;", api.getAS400MessagesAsString());
        assertTrue(api.getCallError().startsWith("BaseAPI call Failure"));
        // A failed call never reaches handleOutputFromCall.
        assertNull(api.handedBack);

        // Registering an empty program lets the same adapter succeed, which must clear the earlier
        // error and messages.
        ibmI.register("TESTLIB", "MISSING", p -> { });
        assertTrue(api.execute());
        assertEquals("", api.getCallError());
        assertNull(api.getAS400Messages());
    }

    @Test
    public void refusesMoreThan35ParametersBeforeCalling() {
        AtomicInteger calls = new AtomicInteger();
        ibmI.register("TESTLIB", "MANY", p -> calls.incrementAndGet());
        TestAdapter api = new TestAdapter("MANY");
        api.parameters = new ProgramParameter[36];
        for (int i = 0; i < 36; i++) api.parameters[i] = new ProgramParameter(new byte[] {1});
        assertFalse(api.execute());
        assertTrue(api.getCallError().startsWith("BaseAPI Exception="));
        assertEquals(0, calls.get());
    }

    @Test
    public void fetchesTheXmlResultFromAPooledUserSpace() {
        // The first result is longer than the second, so the exact match on the second proves the
        // reused space was cleared. The third result is written and then the program fails, giving
        // CPF9898.
        String[] results = {"<Result><Text>a longer first result</Text></Result>", "<Short/>", "<Partial/>"};
        AtomicInteger call = new AtomicInteger();
        ibmI.register("TESTLIB", "XMLPGM", p -> {
            String xml = results[call.getAndIncrement()];
            new AS400Text(xml.length(), 37).toBytes(xml, ibmI.userSpace(p[0]), 0);
            // Compares references on purpose: xml is the array element itself, so this matches
            // only the third call.
            if (xml == results[2]) throw new IllegalStateException("stopped halfway");
        });
        TestAdapter api = new TestAdapter("XMLPGM");
        assertEquals(results[0], api.getXMLResult());
        String firstSpace = api.userSpaceName;
        // 20 characters: the space's name and its library, each padded to 10.
        assertEquals(20, firstSpace.length());
        assertEquals(results[1], api.getXMLResult());
        // The same name on the second call shows that the space went back to the pool and was
        // handed out again.
        assertEquals(firstSpace, api.userSpaceName);
        // A call that fails after writing part of its result returns the call's error, not the partial text.
        assertTrue(api.getXMLResult().startsWith("Error while calling program TESTLIB/XMLPGM. Message=BaseAPI call Failure"));
    }
}
