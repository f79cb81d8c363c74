package nl.quarara.example;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.AS400PackedDecimal;
import com.ibm.as400.access.AS400Text;
import com.ibm.as400.access.AS400ZonedDecimal;
import com.ibm.as400.access.ProgramParameter;

import java.math.BigDecimal;

import nl.quarara.common.japi.BaseApi;
import nl.quarara.util.AS400Enhanced;

import standin.IbmIStandIn;

/**
 * Runs one adapter against the stand-in IBM i: the host's part (the stand-in and its sample program
 * JAPIDEMO/ORDER), then the adapter as a caller uses it.
 */
public class Example {

    /** The adapter for ORDER: an article, a quantity and a price go in; what was delivered comes back. */
    static class OrderAdapter extends BaseApi {
        String article;
        BigDecimal quantity;
        BigDecimal price;
        /**
         * Blank by default, so parameter 3 tells the program there is no user space and it writes
         * no XML; a name given through setUserSpaceName is passed there instead.
         */
        String userSpaceName = "";
        String confirmation;
        BigDecimal delivered;
        BigDecimal total;

        OrderAdapter(AS400Enhanced system) {
            super(system, "JAPIDEMO", "ORDER");
        }

        public ProgramParameter[] createInputParameterList() {
            return new ProgramParameter[] {
                 new ProgramParameter(stringToByte(article, 20, ALIGN_LEFT)),
                 new ProgramParameter(bigDecimalToByte(quantity, 5, 0, ZONED), 5),
                 new ProgramParameter(bigDecimalToByte(price, 7, 2, PACKED)),
                 new ProgramParameter(stringToByte(userSpaceName, 20, ALIGN_LEFT)),
                 new ProgramParameter(30),
                 new ProgramParameter(5)
            };
        }

        public void handleOutputFromCall(ProgramParameter[] parmList) {
            // Indexes match the list built above. With quantity 120 and price 12.50 this yields
            // delivered 100, confirmation WIDGET CONFIRMED and total 1250.00.
            delivered = byteToBigDecimal(getProgramParameterOutputData(1), 5, 0, ZONED);
            confirmation = byteToString(getProgramParameterOutputData(4), 0, 30).trim();
            total = byteToBigDecimal(getProgramParameterOutputData(5), 9, 2, PACKED);
        }

        public void setUserSpaceName(String spaceName) {
            userSpaceName = spaceName;
        }
    }

    public static void main(String[] args) throws Exception {
        IbmIStandIn ibmI = new IbmIStandIn();
        // The sample program delivers at most 100, prices the order and, when it gets a user space
        // name, leaves the order there as XML.
        ibmI.register("JAPIDEMO", "ORDER", p -> {
            String article = ((String) new AS400Text(20, 37).toObject(p[0])).trim();
            // Caps the delivery at 100, so an order of 120 delivers 100.
            BigDecimal delivered = ((BigDecimal) new AS400ZonedDecimal(5, 0).toObject(p[1])).min(new BigDecimal(100));
            BigDecimal total = delivered.multiply((BigDecimal) new AS400PackedDecimal(7, 2).toObject(p[2]));
            new AS400ZonedDecimal(5, 0).toBytes(delivered, p[1], 0);
            new AS400Text(30, 37).toBytes(article.toUpperCase() + " CONFIRMED", p[4], 0);
            new AS400PackedDecimal(9, 2).toBytes(total, p[5], 0);
            if (!IbmIStandIn.text(p[3]).trim().isEmpty()) {
                String xml = "<Order><Article>" + article + "</Article><Delivered>" + delivered + "</Delivered><Total>" + total + "</Total></Order>";
                // Writes the XML in CCSID 37 from offset 0 of the space whose 20-byte qualified
                // name is in p[3].
                new AS400Text(xml.length(), 37).toBytes(xml, ibmI.userSpace(p[3]), 0);
            }
        });

        AS400Enhanced system = new AS400Enhanced("localhost", "DEMO", "demo".toCharArray());
        system.setServicePort(AS400.SIGNON, ibmI.getSignonPort());
        system.setServicePort(AS400.COMMAND, ibmI.getCommandPort());

        OrderAdapter order = new OrderAdapter(system);
        order.article = "widget";
        order.quantity = new BigDecimal(120);
        order.price = new BigDecimal("12.50");
        System.out.println("execute() returned " + order.execute() + ", callError=\"" + order.getCallError() + "\"");
        System.out.println("  confirmation (text)   = " + order.confirmation);
        System.out.println("  delivered (zoned 5,0) = " + order.delivered);
        System.out.println("  total (packed 9,2)    = " + order.total);
        System.out.println("getXMLResult() returned " + order.getXMLResult());
        // OrderAdapter does not override processXMLRequest, so this prints BaseApi's default
        // answer: an Error element inside OutputArguments.
        System.out.println("processXMLRequest() returned " + order.processXMLRequest(
             "<Request><InputArguments><Article>widget</Article></InputArguments><OutputArguments><Total/></OutputArguments></Request>"));
        system.disconnectAllServices();
    }
}
