package eltabex.gui.boundcond;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractButton;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.TimeBasedValue;
import eltabex.domain.TimeFunction;
import eltabex.domain.boundcond.mat.Material;
import eltabex.domain.boundcond.surf.AirFlow;
import eltabex.domain.boundcond.surf.BlowerSurfDesc;
import eltabex.domain.boundcond.surf.BurnerSurfDesc;
import eltabex.domain.boundcond.surf.ConstantTempSurfDesc;
import eltabex.domain.boundcond.surf.GeneralSurfDesc;
import eltabex.domain.boundcond.surf.ISurfDesc;
import eltabex.domain.boundcond.surf.InFlowSurfDesc;
import eltabex.domain.boundcond.surf.LayeredSurfDesc;
import eltabex.domain.boundcond.surf.SurfComposition;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.boundcond.surf.SurfaceManager;
import eltabex.domain.boundcond.surf.TempRegulation;
import eltabex.gui.NewDlg;
import eltabex.gui.comboboxes.SurfaceComboBox;
import eltabex.unitsystem.SIUS;
import eltabex.util.Util;

import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.gui.guiUtil;
import thunderheadeng.units.UnitDouble;

/**
 * Asks the name of a new surface and what it starts as: a surface of a kind
 * (inert, burner, heater/cooler, supply, exhaust, layered, general) with that
 * kind's default physics, or a copy of a surface of the model (the selected
 * one by default).
 */
public class NewSurfaceDlg extends NewDlg<Surface> {
	private static final long serialVersionUID = 1L;

	private final SurfaceManager d_mgr;
	final guiRadioButton d_typeRB = new guiRadioButton(Intl.intl("Surface Type") + ":");
	final guiComboBox<SurfacePanel.Kind> d_type = new guiComboBox<SurfacePanel.Kind>();
	private final guiRadioButton d_templateRB = new guiRadioButton(Intl.intl("Template Surface") + ":");
	private final SurfaceComboBox d_template;

	/**
	 * @param owner the dialog the new surface is made for
	 * @param selected the surface selected there (the template offered); may be null
	 */
	public NewSurfaceDlg(SurfaceManagerDlg owner, SurfaceManager mgr, Surface selected) {
		super(mgr, Surface.class, Intl.intl("Surface"));
		d_mgr = mgr;
		// FIXED is not offered as a kind for a new surface.
		for (SurfacePanel.Kind k : SurfacePanel.Kind.values())
			if (k != SurfacePanel.Kind.FIXED)
				d_type.addItem(k);
		// the surfaces of the user's are the templates (the predefined ones are their kinds)
		d_template = new SurfaceComboBox(mgr, selected != null && !selected.isPredefined() ? selected : null);
		d_template.setFilter(s -> !s.isPredefined());
		// When the selected surface can't be a template, the first template is selected, or none
		// (-1) if the model has no surface of the user's.
		if (selected == null || selected.isPredefined())
			d_template.setSelectedIndex(d_template.getItemCount() > 0 ? 0 : -1);

		guiUtil.group(new AbstractButton[] { d_typeRB, d_templateRB });
		LinkStatus.link(d_typeRB, d_type);
		LinkStatus.link(d_templateRB, d_template);
		GridBagUtil.add(getDialogPane(), d_typeRB, 0, 1, 1, 1, 0, 0, 6, 12);
		GridBagUtil.add(getDialogPane(), d_type, 1, 1, 1, 1, 0, 0, 6, 0, GridBagConstraints.HORIZONTAL, 1, 0);
		// The template row is shown only when there is a template to choose.
		if (d_template.getItemCount() > 0) {
			GridBagUtil.add(getDialogPane(), d_templateRB, 0, 2, 1, 1, 0, 0, 6, 12);
			GridBagUtil.add(getDialogPane(), d_template, 1, 2, 1, 1, 0, 0, 6, 0, GridBagConstraints.HORIZONTAL, 1, 0);
		}
		// The template is chosen by default only when the selected surface can be one; otherwise
		// the kind is.
		boolean fromSelected = selected != null && !selected.isPredefined();
		d_templateRB.setSelected(fromSelected);
		d_typeRB.setSelected(!fromSelected);
		pack();
		setLocationRelativeTo(owner);
	}

	/** A layered surface needs a material to be made of. */
	@Override
	public boolean validateData(boolean showMessage, boolean focus) {
		if (!super.validateData(showMessage, focus))
			return false;
		// Only a new layered surface needs a material; a template already carries its own.
		if (d_typeRB.isSelected() && d_type.getSelectedItem() == SurfacePanel.Kind.LAYERED
				&& firstMaterial() == null)
			return EditorUtil.refuse(this, showMessage,
					Intl.intl("A layered surface is made of materials, and the model has none: add them with Edit Materials first."));
		return true;
	}

	private Material firstMaterial() {
		// A model that is not a PyroMod has no materials to offer.
		if (!(d_mgr.getDomain() instanceof PyroMod))
			return null;
		// The sort makes the material used the same for the same set of materials.
		List<Material> mats = Util.sort(((PyroMod) d_mgr.getDomain()).getMaterialMgr());
		return mats.isEmpty() ? null : mats.get(0);
	}

	/**
	 * The surface the new one copies its color, appearance and physics from:
	 * the template chosen, or one with the default physics of the kind
	 * chosen; null for an inert surface (a copy of INERT).
	 */
	public Surface getBaseMat() {
		if (d_templateRB.isSelected())
			return (Surface) d_template.getSelectedItem();
		SurfacePanel.Kind kind = (SurfacePanel.Kind) d_type.getSelectedItem();
		switch (kind) {
		case BURNER:
			return new Surface("", new Color(255, 51, 51), null, new BurnerSurfDesc());
		case HEATER:
			return new Surface("", new Color(255, 153, 0), null, new ConstantTempSurfDesc(new TempRegulation(
					TempRegulation.Type.TEMPERATURE, new TimeBasedValue<UnitDouble>(SIUS.newud(100, 1),
							TimeFunction.newDefault()), false, null), null, null));
		case SUPPLY:
			return new Surface("", new Color(51, 153, 255), null, new BlowerSurfDesc(TempRegulation.newDefault(),
					newFlow(), null, null));
		case EXHAUST:
			return new Surface("", new Color(102, 204, 102), null, new InFlowSurfDesc(newFlow(),
					TempRegulation.newDefault()));
		case LAYERED:
			// validateData refuses LAYERED when there is no material, so after validation the
			// material here is not null.
			return new Surface("", new Color(204, 153, 102), null, newLayered(firstMaterial()));
		case GENERAL:
			return new Surface("", new Color(178, 178, 178), null, new GeneralSurfDesc(TempRegulation.newDefault(),
					null, null, null, null, null));
		// INERT, like any kind not listed, gives null.
		default:
			return null;
		}
	}

	/** A flow of 1 m/s. */
	private static AirFlow newFlow() {
		return new AirFlow(new AirFlow.NormalVel(SIUS.newud(1, 8), null, null, null, null), null);
	}

	/** A layer 1 cm thick of the material, its front following the heat conducted in. */
	private static ISurfDesc newLayered(Material mat) {
		// The single component has a fraction of 1, so the whole layer is of this material.
		SurfComposition.SurfLayer layer = new SurfComposition.SurfLayer(SIUS.newud(0.01, 0),
				Collections.singletonList(new SurfComposition.SurfLayer.SurfComponent(1, mat)), null);
		return new LayeredSurfDesc(null, null, new SurfComposition(Collections.singletonList(layer), null), null, null,
				false, null, TempRegulation.newDefault());
	}
}
