package garvivo.nav;

import garvivo.DLModel;
import garvivo.connect.BadConnectionException;
import garvivo.document.DLChipDoc;
import garvivo.view.DLCard;

import java.util.Set;

/**
 * A chip uses its prototype directly instead of clones, so every checkout returns the same model.
 */
public class ChipManager extends CircuitManager {
    public ChipManager(DLModel proto) {
        super(proto);
        proto.setChipModel(true);

    }

    public ChipManager(DLModel newModel, CircuitManager oldMm) {
        super(newModel, oldMm);
        newModel.setChipModel(true);
    }

    public CardManager chipToCard(DLModel newProto, Set<DLChipDoc> chipDocs) throws BadConnectionException {
        CardManager mw = new CardManager(newProto);
        // We want to change all the selected chips into a card with the supplied model
        // So we should create a new card manager now
        for (DLChipDoc chipDoc : chipDocs) {
            // The card base name comes from the new card manager, so every converted chip refers
            // to the same card model.
            String baseName = mw.getName();
            DLModel chipProto = chipDoc.getInModel();
            // Chips whose containing model is not a prototype are skipped, so only the prototypes'
            // chips are converted.
            if (!chipProto.isProto())
                continue;
            // Change the chipDoc to a cardDoc based on this model
            DLCard card = new DLCard(baseName, chipDoc.getSeqNo());
            card.setLocation(chipDoc.getView().getLocation());
            // Each card gets its own pooled instance from the new manager, so converting n chips
            // checks out n instances.
            card.cardDoc().installModel(mw.checkOutInstance());
            chipProto.substCardForChip(card.cardDoc(), chipDoc);
        }
        return mw;
    }

    @Override
    public DLModel checkOutInstance() {
        // Returns the prototype without marking it in use.
        return proto;
    }
}
