/*
 * An ArrayList of device codename strings that is filled in its constructor. Each new instance
 * starts with the same 117 entries in a fixed order. Entries are added four at a time through
 * CodenameListHelper, and the last one is added on its own. Since it is still an ArrayList,
 * callers can change it after construction. Lookups such as contains compare exact, case-sensitive
 * strings.
 */
package app.devices;

import java.util.ArrayList;

public final class DeviceCodenameList extends ArrayList<String> {

    public DeviceCodenameList() {
        super();

        // Each helper call appends its four arguments in order, so this call fills indices 0 to 3
        // and the next fills 4 to 7.
        CodenameListHelper.addCodenames(this, "cepheus", "raphael", "raphaelin", "hercules");
        CodenameListHelper.addCodenames(this, "crux", "tucana", "phoenix", "phoenixin");
        CodenameListHelper.addCodenames(this, "draco", "qssi", "cmi", "umi");
        CodenameListHelper.addCodenames(this, "lmi", "lmiin", "lmipro", "lmiinpro");
        CodenameListHelper.addCodenames(this, "picasso", "picassoin", "monet", "monetin");
        CodenameListHelper.addCodenames(this, "vangogh", "cas", "apollo", "cezanne");
        CodenameListHelper.addCodenames(this, "gauguin", "gauguinpro", "gauguininpro", "lime");
        CodenameListHelper.addCodenames(this, "venus", "cetus", "star", "mars");
        CodenameListHelper.addCodenames(this, "sweet", "sweetin", "haydn", "alioth");
        CodenameListHelper.addCodenames(this, "aliothin", "renoir", "thyme", "ares");
        CodenameListHelper.addCodenames(this, "aresin", "lemon", "pomelo", "chopin");
        CodenameListHelper.addCodenames(this, "odin", "enuma", "elish", "nabu");
        CodenameListHelper.addCodenames(this, "argo", "agate", "amber", "lisa");
        CodenameListHelper.addCodenames(this, "mona", "pissarro", "pissarropro", "pissarroin");
        CodenameListHelper.addCodenames(this, "pissarroinpro", "zeus", "psyche", "ingres");
        CodenameListHelper.addCodenames(this, "poussin", "cupid", "munch", "rubens");
        CodenameListHelper.addCodenames(this, "matisse", "veux", "peux", "thor");
        CodenameListHelper.addCodenames(this, "loki", "zizhan", "zijin", "xaga");
        CodenameListHelper.addCodenames(this, "xagapro", "xagain", "xagaproin", "mayfly");
        CodenameListHelper.addCodenames(this, "unicorn", "daumier", "plato", "diting");
        CodenameListHelper.addCodenames(this, "ditingp", "dagu", "ziyi", "nuwa");
        CodenameListHelper.addCodenames(this, "fuxi", "ruby", "rubypro", "rubyplus");
        CodenameListHelper.addCodenames(this, "rembrandt", "socrates", "mondrian", "redwood");
        CodenameListHelper.addCodenames(this, "redwoodin", "marble", "marblein", "ishtar");
        CodenameListHelper.addCodenames(this, "liuqin", "pipa", "yuechu", "babylon");
        CodenameListHelper.addCodenames(this, "pearl", "corot", "yudi", "zircon");
        CodenameListHelper.addCodenames(this, "garnet", "houji", "shennong", "vermeer");
        CodenameListHelper.addCodenames(this, "manet", "aurora", "sheng", "ruyi");
        CodenameListHelper.addCodenames(this, "chenfeng", "peridot", "goku", "rothko");
        // The helper takes exactly four names, so the last one is added directly. This brings the
        // total to 29 times 4 plus 1, which is 117.
        add("degas");
    }

}
